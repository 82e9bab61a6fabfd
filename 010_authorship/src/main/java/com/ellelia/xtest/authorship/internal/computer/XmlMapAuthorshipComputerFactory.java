package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for the computer that reads authors from an XML path to author map.
 */
public class XmlMapAuthorshipComputerFactory extends AbstractCachedServiceFactory<IAuthorshipComputer, IParasoftServiceContext> implements IAuthorshipComputer.Factory {

  /**
   * Each call builds a new XML map computer for the given context; whether a built instance is
   * reused is left to the base factory.
   */
  @Override
  protected IAuthorshipComputer createService(IParasoftServiceContext context) {
    return new XmlMapAuthorshipComputer(context);
  }
}
