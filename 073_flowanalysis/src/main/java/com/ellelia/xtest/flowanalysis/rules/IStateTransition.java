package com.ellelia.xtest.flowanalysis.rules;

import java.io.Serializable;

/**
 * Change of a rule state applied while a path is simulated; transitions are recorded so a branched
 * path can replay them (see {@link StateTransitions}).
 */
public interface IStateTransition extends Serializable {

  /**
   * Applies the transition to the rule state.
   */
  void apply( SimulationBasedRuleEnforcer.RuleState ruleState );

  /**
   * Called when the simulation state of the rule state stopped being shared with another branch.
   */
  void simulationStateUnshared( SimulationBasedRuleEnforcer.RuleState ruleState );
}
