package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.List;

/**
 * Processes the data a rule collected during the whole analysis (for example to merge duplicates)
 * and returns the violations to report.
 */
public interface IRulePostProcessor {

  /**
   * Gets every piece of data the rule collected and returns the violations to report.
   */
  List<FAViolation> postProcessRuleData( String sRuleId, RuleEnforcerData<?> ruleData );
}
