package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.profiler.DefaultProfileTableFormatter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Utility that provides access to the reports profiler and profiling
 * statistics.
 */
public final class ReportsProfiler {

  private ReportsProfiler() {
    // never called
  }

  /**
   * Returns a performance meter for the specified method.
   * 
   * @param theClass the class that contains the method.
   * @param sMeterId a unique ID that indentifies the method's prefiling
   * meter by the name of the method given its containing class.
   * @return the performance meter.
   */
  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId ) {
    // All meters belong to the single profiler named "Reports Profiler". logAndReset prints and
    // clears the same profiler.
    return Profiler.getProfiler( "Reports Profiler" ).getMeter( theClass, sMeterId );
  }

  /**
   * Prints statistics for the reports profiler to the project log.
   */
  public static void logAndReset() {
    // The statistics are formatted into memory first, so the log gets them as one debug message
    // after a separator line.
    try {
      StringWriter writer = new StringWriter();
      DefaultProfileTableFormatter.printStatistics( writer, Profiler.getProfiler( "Reports Profiler" ) );
      Logger.getLogger().debug( IStringConstants.LINE_SEPARATOR );
      Logger.getLogger().debug( writer.toString() );
    }
    catch( IOException e ) {
      // A formatting failure is only logged as a warning.
      Logger.getLogger().warn( e );
    }

    // Cleared even when printing failed, so the next statistics start from zero.
    Profiler.getProfiler( "Reports Profiler" ).clear();
  }
}
