package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.rules.ITransferProvider;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;

/**
 * Violation detector for forward analysis; it shares the forward transfer rule with
 * ForwardSuspiciousPointMatcher.
 */
public class ForwardViolationDetector extends ViolationDetector {

  public ForwardViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    super( ruleState );
  }

  @Override
  public final ITransferProvider getTransferProvider() {
    // Final, so subclasses cannot swap the forward transfer rule. The one shared instance serves
    // every detector.
    return ForwardTransferProvider.INSTANCE;
  }

  @Override
  protected String getPointDescription() {
    // Violation points found by forward detectors are marked "P", all other elements "N".
    return hasViolation() ? "P" : "N";
  }
}
