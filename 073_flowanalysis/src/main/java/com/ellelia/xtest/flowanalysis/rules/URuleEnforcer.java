package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

/**
 * Performance meters of rule enforcers, named after their rules.
 */
public final class URuleEnforcer {

  private URuleEnforcer() {}

  public static PerformanceMeter getRuleMeter( RuleEnforcer enforcer ) {
    return getMeter( enforcer, "overall" ); //$NON-NLS-1$
  }

  public static PerformanceMeter getViolationSearchMeter( RuleEnforcer enforcer ) {
    return getMeter( enforcer, "violation search" ); //$NON-NLS-1$
  }

  public static PerformanceMeter getMeter( IRuleEnforcer enforcer, String sPhase ) {
    // The meter name is "Rule ", the rule name, ": " and the phase, for example "Rule MyRule:
    // overall".
    return UProfiler.getMeter( "Rule " + getRuleName( enforcer ) + ": " + sPhase ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static String getRuleName( IRuleEnforcer enforcer ) {
    IRuleDescriptor descriptor = enforcer.getDescriptor();
    // An enforcer without a descriptor is named after its class, so the name is never built from a
    // null descriptor.
    return descriptor != null ? String.valueOf( descriptor ) : enforcer.getClass().getSimpleName();
  }
}
