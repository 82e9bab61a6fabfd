/*
 * Creates one ScmService per service context through the cached factory base class and, on
 * shutdown, stops every service it created and then the shared source control caches.
 */
package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.internal.JCSSourceControlCache;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

public class ScmServiceFactory extends AbstractCachedServiceFactory<IScmService, IParasoftServiceContext> implements
  IScmService.Factory, IParasoftServiceWithShutdown {

  @Override
  protected IScmService createService( IParasoftServiceContext context ) {
    return new ScmService( context );
  }

  /**
   * ScmService instances first dump diagnostics and stop their instances, then every service has
   * its caches cleared; the global JCS caches are shut down only after all services are done.
   */
  public void shutdown() {
    for( IScmService service : getServices() ) {
      if( service instanceof ScmService ) {
        ((ScmService)service).shutdown();
      }
      service.resetCaches();
    }
    JCSSourceControlCache.shutdownCaches();
  }

  public void postShutdown() {
    // unused
  }

}
