/*
 * A composite rule that reports recursive method calls; it passes the parameter map and itself to
 * a recursive-function enforcer and uses the recursion messages for the cause, the point and the
 * error pattern.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.RecursiveFunctionRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class RecursiveFunctionRule extends CompositeRule {

  public RecursiveFunctionRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap rulesParamMap ) {
    // A new enforcer is built on each call and receives this rule as its descriptor.
    return new RecursiveFunctionRuleEnforcer( rulesParamMap, this );
  }

  @Override
  public String getDefaultCauseMessage() {
    // The cause points at the recursive call, while the point message below refers to the method
    // header.
    return Messages.RECURSIVE_METHOD_CALL;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.RECURSIVE_METHOD_HEADER;
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ Messages.RECURSIVE_METHOD };
  }

}
