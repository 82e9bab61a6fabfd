package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.profiler.DefaultProfileTableFormatter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.IOException;
import java.io.StringWriter;

public final class DupCodeProfiler {

  private final static String DUPCODE_PROFILER_ID = "Code Duplicates Profiler"; //$NON-NLS-1$

  private DupCodeProfiler() {
    // nothing here
  }

  /**
   * Gets performance meter associated to profiler identified by unique Id.
   *
   * @param theClass the class to indicate where meter is stored
   * @param sMeterId the meter ID
   * @return the meter object
   */
  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId ) {
    // All meters share the single profiler named by DUPCODE_PROFILER_ID.
    return Profiler.getProfiler(DUPCODE_PROFILER_ID).getMeter(theClass, sMeterId);
  }

  /**
   * Writes the profiler table to the debug log. A formatting IOException is logged as a warning
   * and not rethrown.
   */
  public static void dumpStatistics() {
    try {
      StringWriter writer = new StringWriter();
      DefaultProfileTableFormatter.printStatistics(writer, Profiler.getProfiler(DUPCODE_PROFILER_ID));
      Logger.getLogger().debug(IStringConstants.LINE_SEPARATOR);
      Logger.getLogger().debug(writer.toString());
    } catch( IOException e ) {
      Logger.getLogger().warn(e);
    }
  }
}
