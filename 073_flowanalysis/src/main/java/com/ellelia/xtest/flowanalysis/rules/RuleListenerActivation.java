/*
 * A state transition that, when applied, activates a rule listener built by the subclass for that
 * same rule state. Unsharing of the simulation state is ignored.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;

public abstract class RuleListenerActivation implements IStateTransition {

  private static final long serialVersionUID = 1L;

  protected RuleListenerActivation() {
    // empty
  }

  @Override
  public void apply( RuleState ruleState ) {
    ruleState.activate( createRuleListener( ruleState ) );
  }

  @Override
  public final void simulationStateUnshared( RuleState ruleState ) {
    // do nothing
  }

  protected abstract RuleListener createRuleListener( RuleState ruleState );
}
