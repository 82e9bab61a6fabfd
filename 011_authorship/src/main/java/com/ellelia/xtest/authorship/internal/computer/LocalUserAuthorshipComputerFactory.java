/*
 * Supplies the local-user authorship computer to the service framework. The cached base class
 * decides when createService is called.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for local user based computer.
 */
public class LocalUserAuthorshipComputerFactory extends AbstractCachedServiceFactory<IAuthorshipComputer, IParasoftServiceContext> implements IAuthorshipComputer.Factory {

  @Override
  protected IAuthorshipComputer createService(IParasoftServiceContext context) {
    // The computer is bound to the context it is given here.
    return new LocalUserAuthorshipComputer(context);
  }
}
