/*
 * A rule listener that, after each path element is simulated, switches its rule state into
 * violation search. It does so when the listener is active and a suspicious point is found.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;

public abstract class SuspiciousPointMatcher extends RuleListener {

  protected SuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState state ) {
    super( state );
  }

  @Override
  public void postSimulation( IPathElement pathElement ) {
    SimulationBasedRuleEnforcer.RuleState state = getState();
    if( state.isActive( this ) && suspiciousPointFound() ) {
      state.activateViolationSearch();
    }
  }

  @Override
  public PresentationInformation getPresentation() {
    return new PresentationInformation( getPointDescription(), getPresentationTrackedSet() );
  }

  protected abstract String getPointDescription();

  /**
   * @return true if there was found the suspicious program point, false otherwise
   */
  public boolean suspiciousPointFound() {
    SimulationBasedRuleEnforcer.RuleState state = getState();
    // A suspicious point exists as soon as any tracked set holds a region, or this listener has a
    // violation. It is also reported when the listener is inactive, but postSimulation never
    // reaches that case.
    for( TrackedSet trackedSet : state.getTrackedSetsArrayList() ) {
      if( !trackedSet.isEmpty() ) {
        return true;
      }
    }
    return hasViolation() || !state.isActive( this );
  }

}
