/*
 * Supplies the authorship service to the service framework by building an AuthorshipService for
 * the given context. The cached base class decides when createService is called.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for authorship service.
 */
public class AuthorshipServiceFactory extends AbstractCachedServiceFactory<IAuthorshipService, IParasoftServiceContext>
  implements IAuthorshipService.Factory
{
  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  /**
   * Creates the service.
   */
  @Override
  protected IAuthorshipService createService(IParasoftServiceContext context)
  {
    // Each call builds a new service bound to the context it is given.
    return new AuthorshipService(context);
  }
}
