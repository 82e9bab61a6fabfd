/*
 * Base for matchers that locate suspicious points in backward analysis. Matchers never request
 * simulation. Once a suspicious point has been found, preInitialization switches the backward rule
 * state into violation search. Tracking a region also copies that region's current value into the
 * state's general tracked region, and then adds both regions to the tracked set. Region copies use
 * the backward transfer provider.
 */
package com.ellelia.xtest.flowanalysis.rules.backward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ITransferProvider;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;

public abstract class BackwardSuspiciousPointMatcher extends SuspiciousPointMatcher {

  protected BackwardSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    super( ruleState );
  }

  /**
   * Final, so no subclass can switch simulation on for backward matching.
   */
  @Override
  public final boolean shouldPerformSimulation( IPathElement element ) {
    return false;
  }

  /**
   * Casts the state to the backward rule state; violation search starts only after a suspicious
   * point is found.
   */
  @Override
  public void preInitialization( IPathElement element ) {
    if (suspiciousPointFound()) {
      ((BackwardSimulationBasedRuleEnforcer.BackwardRuleState)getState()).activateViolationSearch();
    }
  }

  @Override
  public final ITransferProvider getTransferProvider() {
    return BackwardTransferProvider.INSTANCE;
  }

  /**
   * Label for points found by this matcher.
   */
  @Override
  protected final String getPointDescription() {
    return "P";
  }

  @Override
  public final boolean addTracked( Region region ) {
    return addTracked( (BackwardSimulationBasedRuleEnforcer.BackwardRuleState)getState(), region );
  }

  /**
   * The value is copied before the regions are added. The result is the one returned for the
   * general tracked region; the result of adding the suspicious region itself is discarded.
   */
  public final boolean addTracked( BackwardSimulationBasedRuleEnforcer.BackwardRuleState ruleState, Region region ) {
    // copy the value of the suspicious region into the general tracked region
    SimulationState simulationState = ruleState.getSimulationState();
    Value suspiciousValue = USimulationState.getRegionValue( ruleState.getSimulationContext(),
                                                             region );
    Region generalTrackedRegion = ruleState.getTrackedRegion();
    // Overwrites whatever the general tracked region held before, so it holds the value of the
    // most recently tracked region.
    simulationState.setValue( generalTrackedRegion, suspiciousValue );

    super.addTracked( region );
    return super.addTracked( generalTrackedRegion );
  }
}
