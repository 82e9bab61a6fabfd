/*
 * Hands out performance meters, all taken from one shared profiler under a fixed source-control id
 * and looked up by class and meter id.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

public final class SCProfiler {

  private static final String SOURCECONTROL_PROFILER_ID = "Source Control Profiler";

  private SCProfiler() {}

  public static PerformanceMeter getMeter(Class<?> theClass, String sMeterId) {
    return Profiler.getProfiler(SOURCECONTROL_PROFILER_ID).getMeter(theClass, sMeterId);
  }
}
