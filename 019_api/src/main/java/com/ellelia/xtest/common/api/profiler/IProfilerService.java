package com.ellelia.xtest.common.api.profiler;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Gives the profilers.
 */
public interface IProfilerService extends IParasoftService
{
  /** @return the profiler of given id, created if needed */
  IProfiler getProfiler( String sId );

  /**
   * Factory of the profiler service.
   */
  interface Factory extends IParasoftServiceFactory<IProfilerService, IParasoftServiceContext>
  {
  }
}
