/*
 * Supplies a new ParallelExecutor whenever the cached factory base asks for a service for a
 * context. At shutdown it disposes of those services that support disposal.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

/**
 * Factory for IParallelRunner
 */
public class ParallelRunnerFactory extends AbstractCachedServiceFactory<IParallelRunner, IParasoftServiceContext> implements IParallelRunner.Factory, IParasoftServiceWithShutdown{

  @Override
  protected IParallelRunner createService(IParasoftServiceContext ctx) {
    return new ParallelExecutor(ctx);    
  }

  /**
   * Services from getServices() that do not implement IParasoftServiceWithDispose are skipped
   * rather than disposed.
   */
  public void shutdown() {
    for(IParallelRunner service : getServices()){
      if(service instanceof IParasoftServiceWithDispose){
        ((IParasoftServiceWithDispose)service).dispose();
      }
    }
  }

  /**
   * Has nothing to do, since disposal already happens in shutdown.
   */
  public void postShutdown() {
  }
}
