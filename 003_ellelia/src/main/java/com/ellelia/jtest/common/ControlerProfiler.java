/*
 * Keeps one shared Profiler, looked up by a fixed id, so callers can get per-class meters and
 * later log and clear all collected timings.
 */
package com.ellelia.jtest.common;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.profiler.DefaultProfileTableFormatter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Utility for measuring execution time for parts of Jtest's code.
 */
public final class ControlerProfiler {

  private ControlerProfiler() {
  }

  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId ) {
    return Profiler.getProfiler( _PROFILER_ID ).getMeter( theClass, sMeterId );
  }

  /**
   * Formats the statistics into a string and logs them at debug level after a line separator; an
   * IOException is only logged as a warning, and the profiler is cleared either way.
   */
  public static void logAndReset() {
    try {
      StringWriter writer = new StringWriter();
      DefaultProfileTableFormatter.printStatistics( writer, Profiler.getProfiler( _PROFILER_ID ) );
      _LOGGER.debug( IStringConstants.LINE_SEPARATOR );
      _LOGGER.debug( writer.toString() );
    }
    catch( IOException exc ) {
      _LOGGER.warn( exc );
    }
    Profiler.getProfiler( _PROFILER_ID ).clear();
  }

  private static final Object UNMATCHED_COV_WORKAROUND = new Object();

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( ControlerProfiler.class );
  /**
   * Both getMeter and logAndReset look up the profiler by this id, so they act on the same meters.
   */
  private static final String _PROFILER_ID = "jtest.controler.profiler.id";
}
