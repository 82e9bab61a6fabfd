/*
 * Base for violation detectors in backward analysis. Region copies go through the backward
 * transfer provider, and reported points get the label "C". Subclasses can read the value
 * currently held by the rule state's general tracked region, which the matcher fills when it
 * tracks a suspicious region.
 */
package com.ellelia.xtest.flowanalysis.rules.backward;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ITransferProvider;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;

public abstract class BackwardViolationDetector extends ViolationDetector {

  protected BackwardViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    super( ruleState );
  }

  @Override
  public final ITransferProvider getTransferProvider() {
    return BackwardTransferProvider.INSTANCE;
  }

  @Override
  protected String getPointDescription() {
    return "C";
  }

  
  /**
   * Requires a backward rule state; the cast throws ClassCastException for any other state type.
   */
  protected final Value getTrackedValue() {
    BackwardSimulationBasedRuleEnforcer.BackwardRuleState state = (BackwardSimulationBasedRuleEnforcer.BackwardRuleState)getState();
    return state.getSimulationState().getValue( state.getTrackedRegion() );
  }
}
