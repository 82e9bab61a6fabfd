/*
 * Satisfies the rule-data contract for the signal-handler rule while collecting nothing:
 * processData and merge are empty, so only the post processor handed to the superclass is kept.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;

public class CppSignalHandlerRuleEnforcerData extends RuleEnforcerData<Object> {

  private static final long serialVersionUID = 2354330196831782556L;

  public CppSignalHandlerRuleEnforcerData( IRulePostProcessor rulePostProcessor ) {
    super( rulePostProcessor );
  }

  @Override
  public void processData( Object processRuleData ) {}

  @Override
  public void merge( RuleEnforcerData<Object> otherRuleEnforcerData ) {}

}
