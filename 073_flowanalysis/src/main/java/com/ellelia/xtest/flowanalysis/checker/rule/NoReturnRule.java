/*
 * Defines a composite rule whose cause message marks a path start point and whose single error
 * pattern is the no-return message. Enforcement goes to a NoReturnRuleEnforcer, which is built for
 * each parameter map and uses this rule as its descriptor.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.NoReturnRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class NoReturnRule extends CompositeRule {

  public NoReturnRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.NORETURN_DEFAULT_POINT_MESSAGE;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The enforcer formats only index 0 of this array, filling its first argument with the
    // method's name.
    return new String[] { Messages.NORETURN_MESSAGE };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new NoReturnRuleEnforcer(params, this);
  }

}
