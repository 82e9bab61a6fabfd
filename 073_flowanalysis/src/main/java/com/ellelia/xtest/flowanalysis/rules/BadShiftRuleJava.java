/*
 * Java variant of the bad-shift rule that only changes the over-large-shift setting.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.BadShiftRule;

public class BadShiftRuleJava extends BadShiftRule {
  public BadShiftRuleJava(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  /**
   * Answers false to the base rule's over-large-shift switch.
   */
  @Override
  protected boolean getViolateOnToBigShift() {
    return false;
  }
}
