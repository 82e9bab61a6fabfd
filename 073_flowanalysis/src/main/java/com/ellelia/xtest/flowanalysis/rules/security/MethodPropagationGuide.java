package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;

/**
 * Decides which method calls the propagation fragment leaves alone. Subclasses narrow the calls
 * taint is carried through by overriding {@link #shouldBeSkipped0}.
 */
public abstract class MethodPropagationGuide {

  /**
   * @return <code>true</code> if no tainted data is to be propagated through the call
   */
  public final boolean shouldBeSkipped( MethodCallPathElement methodCall, RuleState ruleState ) {
    // Public and final, so subclasses can change the decision only through shouldBeSkipped0.
    return shouldBeSkipped0( methodCall, ruleState );
  }

  /**
   * By default no call is skipped.
   */
  protected boolean shouldBeSkipped0( MethodCallPathElement methodCall, RuleState ruleState ) {
    return false;
  }
}
