/*
 * Gives setup-problem factories a cached one-element storage array built from the storage a
 * subclass creates. The storage and the array are each made on first use and reused afterwards.
 */
package com.ellelia.xtest.results.factory;

import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;

/**
 * Base for factories which create setup problems results.
 */
public abstract class AbstractSetupProblemsResultFactory implements IResultFactory {

  protected AbstractSetupProblemsResultFactory() {}

  /**
   * @see com.ellelia.xtest.results.factory.IResultFactory#getResultStorages()
   */
  public synchronized IResultXmlStorage[] getResultStorages() {
    if( _aStorages == null ) {
      // There is no null check here, so a null storage from createSetupProblemsStorage becomes the
      // array's only element and stays cached.
      _aStorages = new IResultXmlStorage[] { getSetupProblemsStorage() };
    }
    return _aStorages;
  }

  protected IResultXmlStorage getSetupProblemsStorage() {
    // A null result is not kept, so createSetupProblemsStorage is called again on each later
    // request until it returns non-null.
    if( _setupProblemsStorage == null ) {
      _setupProblemsStorage = createSetupProblemsStorage();
    }
    return _setupProblemsStorage;
  }

  protected abstract IResultXmlStorage createSetupProblemsStorage();

  ////////////////////////////////////////////////////////////
  // Data members

  private IResultXmlStorage _setupProblemsStorage = null;
  private IResultXmlStorage[] _aStorages = null;

}
