/*
 * Builds a TechSupportService for each context through the caching base class. shutdown does
 * nothing. postShutdown disposes each cached service that supports disposal, and that is when
 * on-exit packages prepared by finalizeSupport are actually zipped.
 */
package com.ellelia.xtest.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

/**
 * Implements inner factory.
 */
public class TechSupportServiceFactory extends
  AbstractCachedServiceFactory<ITechSupportService, IParasoftServiceContext> implements
  ITechSupportService.Factory, IParasoftServiceWithShutdown {

  /**
   * Public constructor.
   */
  public TechSupportServiceFactory() {}

  @Override
  protected ITechSupportService createService( IParasoftServiceContext context ) {
    // The constructor throws IllegalStateException when the context has no tech support
    // preferences.
    return new TechSupportService( context );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.IParasoftServiceWithShutdown#shutdown()
   */
  @Override
  public void shutdown() {}

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.IParasoftServiceWithShutdown#postShutdown()
   */
  @Override
  public void postShutdown() {
    // dispose services after shutdown event
    for( ITechSupportService service : getServices() ) {
      // Only services implementing IParasoftServiceWithDispose are disposed; TechSupportService is
      // one, so its pending on-exit entries get zipped here.
      if ( service instanceof IParasoftServiceWithDispose ) {
        ( (IParasoftServiceWithDispose)service ).dispose();
      }
    }
  }

}
