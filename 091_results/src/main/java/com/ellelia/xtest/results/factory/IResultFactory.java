package com.ellelia.xtest.results.factory;

import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;

/**
 * Interface for a result factory. A result factory provides an arbitrary
 * number of IResultXmlStorage objects.
 */
public interface IResultFactory {

  /**
   * Returns a string that uniquely identifies the type of result storages
   * the factory creates.
   * 
   * @return a unique id string representing the  result storages the factory creates
   */
  public abstract String getId();

  /**
   * Get the owner Id of this factory.
   * @return Owner Id
   */
  public String getOwnerId();

  /**
   * Returns the result storages of this factory.
   * 
   * @return an array of result storages
   */
  public abstract IResultXmlStorage[] getResultStorages();

}
