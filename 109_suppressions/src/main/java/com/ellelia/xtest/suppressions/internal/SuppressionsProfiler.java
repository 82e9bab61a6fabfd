package com.ellelia.xtest.suppressions.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.profiler.DefaultProfileTableFormatter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Manager for tracking profiling data of any suppression related processes.
 */
public final class SuppressionsProfiler {

  /**
   * Every meter and the reset in this class go through this single profiler ID, so all suppression
   * timings land in one table.
   */
  private static final String SUPPRESSIONS_PROFILER_ID = "Suppressions Profiler";

  private SuppressionsProfiler() {}

  /**
   * Returns a performance meter for code that should be profiled.
   * @param theClass The calling class.
   * @param sMeterId The meter ID.
   * @return The performance meter for the code to be profiled.
   */
  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId ) {
    return Profiler.getProfiler( SUPPRESSIONS_PROFILER_ID ).getMeter( theClass, sMeterId );
  }

  /**
   * Log the profiler information and reset the profile data.
   */
  public static void logAndReset() {
    // A failure while printing the statistics is only logged as a warning, and the profiler is
    // still cleared below.
    try {
      StringWriter writer = new StringWriter();
      DefaultProfileTableFormatter.printStatistics( writer, Profiler.getProfiler( SUPPRESSIONS_PROFILER_ID ) );
      Logger.getLogger().debug( IStringConstants.LINE_SEPARATOR );
      Logger.getLogger().debug( writer.toString() );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    // Clearing runs whether or not printing succeeded, so each report covers only the work since
    // the previous call.
    Profiler.getProfiler( SUPPRESSIONS_PROFILER_ID ).clear();
  }

}
