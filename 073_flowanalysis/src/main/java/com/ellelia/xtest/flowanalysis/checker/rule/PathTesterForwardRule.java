/*
 * The forward-direction counterpart of the backward path-tester rule, with the same fixed
 * messages; it creates a forward path-testing enforcer from the parameters and itself and turns
 * off violation validation.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.PathTesterForwardRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class PathTesterForwardRule extends Rule {

  public PathTesterForwardRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap rulesParamMap ) {
    // A new enforcer is built on each call and receives this rule as its descriptor.
    return new PathTesterForwardRuleEnforcer( rulesParamMap, this );
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public String getDefaultCauseMessage() {
    return "Suspicious point"; //$NON-NLS-1$
  }

  @Override
  public String getDefaultPointMessage() {
    return "Violation point"; //$NON-NLS-1$
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ "Violation" }; //$NON-NLS-1$
  }
}
