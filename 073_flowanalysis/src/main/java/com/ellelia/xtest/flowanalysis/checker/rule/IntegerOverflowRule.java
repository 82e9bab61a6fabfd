/*
 * Composite rule for integer overflow whose enforcer is built from the rule parameters and the
 * rule alone. It supplies the message texts and adds an aggressiveMode flag to the parameters read
 * from the test configuration.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IntegerOverflowRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class IntegerOverflowRule extends CompositeRule {

  public IntegerOverflowRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.INTEGER_OVERFLOW_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.INTEGER_OVERFLOW_MESSAGE};
  }

  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.INTEGER_OVERFLOW_TRACKED_VAR;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Starts from the inherited parameter map and adds to it the boolean aggressiveMode value
    // taken from the test configuration; the inherited keys are kept.
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "aggressiveMode");
    return result;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // A new enforcer is created on each call, holding the given parameters and this rule.
    return new IntegerOverflowRuleEnforcer(params, this);
  }
}
