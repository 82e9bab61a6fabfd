/*
 * Supplies the suppressions service for a given service context by building a
 * CommentSuppressionsService, which registers its engine-preferences listener as soon as it is
 * constructed.
 */
package com.ellelia.xtest.suppressions.internal.comment;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class CommentSuppressionsServiceFactory extends AbstractCachedServiceFactory<ISuppressionsService, IParasoftServiceContext>
    implements ISuppressionsService.Factory {

  @Override
  protected ISuppressionsService createService( IParasoftServiceContext context ) {
    return new CommentSuppressionsService( context );
  }

}
