/*
 * Collects Data records passed to processData into one list and, through merge, appends the
 * records of another instance. CheckedReturnStatRulePostProcessor later reads that list through
 * getViolations.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;

import java.util.ArrayList;
import java.util.List;

public class CheckedReturnStatRuleEnforcerData extends
    RuleEnforcerData<CheckedReturnStatRulePostProcessor.Data> {
  private static final long serialVersionUID = 3348562840124844036L;
  /**
   * Written only inside the synchronized processData and merge methods. Duplicates are kept.
   */
  private final List<CheckedReturnStatRulePostProcessor.Data> _violations =
      new ArrayList<CheckedReturnStatRulePostProcessor.Data>();

  public CheckedReturnStatRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
    super(rulePostProcessor);
  }

  /**
   * Returns the live list rather than a copy, without synchronizing.
   */
  public List<CheckedReturnStatRulePostProcessor.Data> getViolations() {
    return _violations;
  }

  @Override
  public synchronized void processData(CheckedReturnStatRulePostProcessor.Data data) {
    _violations.add(data);
  }

  @Override
  public synchronized void merge(
      RuleEnforcerData<CheckedReturnStatRulePostProcessor.Data> other) {
    // The argument must itself be a CheckedReturnStatRuleEnforcerData, otherwise the cast throws
    // ClassCastException.
    final CheckedReturnStatRuleEnforcerData otherData = (CheckedReturnStatRuleEnforcerData)other;
    _violations.addAll(otherData._violations);
  }

}
