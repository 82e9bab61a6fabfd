package com.ellelia.xtest.flowanalysis.common.dev;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeterId;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

/**
 * Static helpers to obtain flow analysis performance meters.
 * <p>
 * Ordinary meters belong to the flow analysis profiler, which measures only when profiling is
 * switched on (verbose logging or diagnostics). Important meters (whole analysis phases) belong to
 * a profiler that always measures.
 */
public final class UProfiler {

  /**
   * Both the reset and the important meters look up the profiler by this id.
   */
  private static final String _IMPORTANT_PROFILER_ID = "Flow Analysis Important Profiler"; //$NON-NLS-1$

  private UProfiler() {
  }

  /**
   * Starts the measurements of a new analysis: the meters of both profilers are reset.
   */
  public static void initialize(ITestConfigurationServiceContext context) {
    getProfiler().reset();
    getImportantProfiler().reset();
  }

  /**
   * @return the flow analysis profiler
   */
  public static Profiler getProfiler() {
    // The profiler is looked up on every call and never stored here.
    return Profiler.getProfiler(Profiler.FLOWANALYSIS_PROFILER_ID);
  }

  private static Profiler getImportantProfiler() {
    // Unlike getProfiler, this lookup passes true; the class comment ties these meters to always
    // measuring.
    return Profiler.getProfiler(_IMPORTANT_PROFILER_ID, true);
  }

  /**
   * Meter ids are scoped to this class, so equal names from different callers share one meter.
   */
  public static PerformanceMeter getMeter(String sName) {
    // Using getMeter and getImportantMeter with the same name still gives two meters, because they
    // come from different profilers.
    return getProfiler().getMeter(PerformanceMeterId.createId(UProfiler.class, sName));
  }

  /**
   * Returns a meter that measures even when detailed profiling is off.
   */
  public static PerformanceMeter getImportantMeter(String sName) {
    return getImportantProfiler().getMeter(PerformanceMeterId.createId(UProfiler.class, sName));
  }
}
