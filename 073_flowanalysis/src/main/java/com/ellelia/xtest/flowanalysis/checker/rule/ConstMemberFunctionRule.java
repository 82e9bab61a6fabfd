/*
 * Defines a multithreading composite rule that reports through three CMF message patterns and uses
 * the path start as its default cause. Every getEnforcer call creates a
 * ConstMemberFunctionRuleEnforcer with a new MultithreadingRuleParameters object.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.ConstMemberFunctionRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class ConstMemberFunctionRule extends AbstractMultithreadingCompositeRule {

  public ConstMemberFunctionRule( String sAnalyzerId,
                                  IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // A new MultithreadingRuleParameters per call keeps enforcers from sharing parameter state.
    return new ConstMemberFunctionRuleEnforcer( new MultithreadingRuleParameters(), params, this );
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.CMF_MESSAGE_0,
                          Messages.CMF_MESSAGE_1,
                          Messages.CMF_MESSAGE_2 };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.CMF_POINT;
  }

}
