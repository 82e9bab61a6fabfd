/*
 * Hands out performance meters that all come from one profiler, found by a fixed id, so rule
 * timings land together.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

public final class RuleProfiler {
  private RuleProfiler() {}

  public static PerformanceMeter getMeter( Class<?> theClass, String sMeterId ) {
    // The profiler is fetched by id on each call; the class and meter id then pick the meter.
    return Profiler.getProfiler( RULE_PROFILER_ID ).getMeter( theClass, sMeterId );
  }

  private static String RULE_PROFILER_ID = "Rule Profiler";
}
