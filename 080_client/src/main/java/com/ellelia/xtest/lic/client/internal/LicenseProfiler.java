/*
 * Gives license code one shared, named profiler. getMeter hands out meters from it, and
 * logAndReset writes the collected statistics to the debug log and then clears them, so each
 * report covers only the time since the previous one.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.profiler.DefaultProfileTableFormatter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Utility class for profiler.
 */
public final class LicenseProfiler
{
  /**
   * Every method looks up the profiler by this id, so they all share the same data.
   */
  private static final String LICENSE_PROFILER_ID = "License Profiler";
  
  private LicenseProfiler()
  {
    //empty
  }
  
  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId )
  {
    return Profiler.getProfiler( LICENSE_PROFILER_ID ).getMeter( theClass, sMeterId );
  }
  
  /**
   * Logs collected data and resets profile 
   */
  public static void logAndReset() 
  {
    try {
      StringWriter writer = new StringWriter();
      DefaultProfileTableFormatter.printStatistics( writer, Profiler.getProfiler( LICENSE_PROFILER_ID ) );
      Logger.getLogger().debug( IStringConstants.LINE_SEPARATOR );
      Logger.getLogger().debug( writer.toString() );     
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    // Clearing runs even when formatting the statistics failed, so a failed report still starts a
    // fresh interval.
    Profiler.getProfiler( LICENSE_PROFILER_ID ).clear();
  }
}
