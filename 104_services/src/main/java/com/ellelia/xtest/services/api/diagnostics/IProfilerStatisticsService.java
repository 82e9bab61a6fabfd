package com.ellelia.xtest.services.api.diagnostics;

import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

/**
 * This interface is implemented by clients interested in printing
 * their runtime profiling statistics when diagnostics have been turned on.
 */
public interface IProfilerStatisticsService extends  IParasoftServiceWithShutdown
{

  /**
   * Prints profiler results if the diagnostics is turned on.
   */
  void dumpProfilerStatistics();
}
