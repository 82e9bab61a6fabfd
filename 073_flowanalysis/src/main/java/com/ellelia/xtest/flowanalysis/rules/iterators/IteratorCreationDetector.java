/*
 * Qualifies a suspicious method call as an iterator creation. At the call's exit, the region of
 * the variable it defines is added to a tracked set chosen by the subclass, and the point is
 * accepted. The presentation pairs a one-letter point description with the rule state's tracked
 * sets.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.forward.SuspiciousMethodMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;

public abstract class IteratorCreationDetector extends SuspiciousMethodMatcher.SuspiciousMethodQualifier {

  public IteratorCreationDetector( SimulationBasedRuleEnforcer.RuleState ruleState, MethodCallPathElement suspiciousMethod   ) {

    super( ruleState, suspiciousMethod );
  }

  @Override
  public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate ) {

    SimulationBasedRuleEnforcer.RuleState ruleState = getState();
    ILValue definedVariable = suspiciousPointCandidate.getDefinedVariable();
    // Without a defined variable there is no region to track, so the point is rejected.
    if( definedVariable == null ) {
      return false;
    }

    // The region is looked up without listening; every exit with a defined variable returns true.
    Region iteratorRegion = USimulationState.getRegionNoListening( ruleState.getSimulationContext(), definedVariable );
    TrackedSet iteratorTrackedSet = getIteratorsTrackedSet( ruleState );
    iteratorTrackedSet.add( iteratorRegion );

    return true;
  }

  public abstract TrackedSet getIteratorsTrackedSet( SimulationBasedRuleEnforcer.RuleState ruleState );

  @Override
  public PresentationInformation getPresentation() {

    // "C" when a violation cause was found, "N" otherwise.
    String sPointDescription = violationCauseFound() ? "C" : "N";

    return new PresentationInformation( sPointDescription, getState().getTrackedSetsArrayList() );
  }
}
