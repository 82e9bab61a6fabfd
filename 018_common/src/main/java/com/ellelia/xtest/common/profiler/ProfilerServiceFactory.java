/*
 * Creates one profiler service per context through the caching base factory, and on disposal
 * resets shared profiler data before handing disposal to the base class.
 */
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.api.profiler.IProfilerService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class ProfilerServiceFactory
extends AbstractCachedServiceFactory<IProfilerService, IParasoftServiceContext>
implements IProfilerService.Factory
{
  @Override
  protected IProfilerService createService( IParasoftServiceContext context )
  {
    return new ProfilerService();
  }

  @Override
  public void disposeService( IParasoftServiceContext context )
  {
    // Profiler data is static, so disposing any one context clears it for every context unless
    // that context's preferences disable it.
    ProfilerService.resetProfilers( context );
    super.disposeService( context );
  };

}
