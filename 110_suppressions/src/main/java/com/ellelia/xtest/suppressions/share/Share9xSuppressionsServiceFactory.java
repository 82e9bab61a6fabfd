/*
 * Hands the cached-factory base class a new Share9xSuppressionsService for a service context,
 * always using the constructor without a path context manager.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class Share9xSuppressionsServiceFactory
                                             extends
                                               AbstractCachedServiceFactory<ISuppressionsService, IParasoftServiceContext>
                                             implements
                                               ISuppressionsService.Factory{

  @Override
  protected ISuppressionsService createService( final IParasoftServiceContext context ){
    return new Share9xSuppressionsService( context );
  }
}
