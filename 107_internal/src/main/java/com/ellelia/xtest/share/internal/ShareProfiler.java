/*
 * Hands out performance meters for the share module, each taken from the single profiler named by
 * the fixed identifier below.
 */
package com.ellelia.xtest.share.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

/**
 * Profiler services for the share module.
 */
public final class ShareProfiler {

  private static final String PROFILER_ID = "Share Profiler"; //$NON-NLS-1$

  private ShareProfiler() {}

  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId )
  {
    return Profiler.getProfiler( PROFILER_ID ).getMeter( theClass, sMeterId );
  }
}
