/*
 * Supplies the SCM-based authorship computer to the service framework by building a
 * ScmAuthorshipComputer for each context passed to createService.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for SCM based authorship computer.
 */
public class ScmAuthorshipComputerFactory extends AbstractCachedServiceFactory<IAuthorshipComputer, IParasoftServiceContext> implements IAuthorshipComputer.Factory {

  /**
   * Constructor.
   */
  public ScmAuthorshipComputerFactory() 
  {
  }

  @Override
  protected IAuthorshipComputer createService(IParasoftServiceContext context) {
    // The computer is bound to the context given here, and the cached base class decides when this
    // runs.
    return new ScmAuthorshipComputer(context);
  }
}
