package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.List;

/**
 * Reports the conditions that took the same value on all paths of all codebase units, one
 * violation per condition point.
 */
public final class AlwaysSameValueRulePostProcessor implements IRulePostProcessor {

  public static final AlwaysSameValueRulePostProcessor INSTANCE = new AlwaysSameValueRulePostProcessor();

  private AlwaysSameValueRulePostProcessor() {
  }

  @Override
  public List<FAViolation> postProcessRuleData( String sRuleId, RuleEnforcerData<?> ruleData ) {
    // The data must be an AlwaysSameValueRuleEnforcerData; any other type fails on the cast.
    List<FAViolation> violations = ((AlwaysSameValueRuleEnforcerData)ruleData).getViolations();
    // Duplicates are removed only after the data of all units has been merged.
    return AlwaysSameValueDuplicateHandler.INSTANCE.handleDuplicatesImpl( violations );
  }
}
