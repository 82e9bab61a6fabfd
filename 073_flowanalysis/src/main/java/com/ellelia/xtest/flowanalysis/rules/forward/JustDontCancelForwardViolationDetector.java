package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

/**
 * Stops further processing when the current instruction is a canceling one.
 */
public final class JustDontCancelForwardViolationDetector extends ForwardViolationDetector {

  public JustDontCancelForwardViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    super( ruleState );
  }

  /**
   * Processing goes on past every element except a canceling instruction.
   */
  @Override
  public boolean shouldProcessFurther() {
    return !isCancelingInstruction();
  }
}
