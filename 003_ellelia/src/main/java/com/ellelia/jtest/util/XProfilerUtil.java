package com.ellelia.jtest.util;

import com.ellelia.jtest.common.ControlerProfiler;
import com.ellelia.jtest.util.profiler.JProfiler;

/**
 * Logs the profiling data collected during a run.
 */
public final class XProfilerUtil {

  private XProfilerUtil() {}

  /**
   * Logs the controller and the analyzers profiling data.
   *
   * @param bReset <code>true</code> to clear the analyzers data after logging
   */
  public static void logAndReset( boolean bReset ) {
    // bReset applies only to the JProfiler data; the controller call takes no flag.
    ControlerProfiler.logAndReset();
    JProfiler.logSummary( bReset );
  }
}
