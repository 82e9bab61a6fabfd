package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

public final class ResultsProfiler
{
  private ResultsProfiler() {}

  /**
   * All meters obtained here belong to one shared profiler named "Result Processors Profiler".
   */
  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId )
  {
    return Profiler.getProfiler( "Result Processors Profiler" ).getMeter( theClass, sMeterId );
  }

  /**
   * Returns a meter of the debug profiler, which measures only when it is enabled.
   */
  public static PerformanceMeter getDebugMeter( Class<?> theClass, String sMeterId )
  {
    return Profiler.getProfiler( "Result Processors Debug Profiler", false ).getMeter( theClass, sMeterId ); //$NON-NLS-1$
  }
}
