package com.ellelia.xtest.flowanalysis.rules;

import java.io.Serializable;

/**
 * Per rule data gathered from codebase units and merged before global post processing; T is the
 * per unit input type.
 */
public abstract class RuleEnforcerData<T> implements Serializable {
  private static final long serialVersionUID = 6275260659465592408L;

  /**
   * Transient, so after deserialization this is null and must be set again before postProcess uses
   * it.
   */
  private transient IRulePostProcessor _rulePostProcessor;

  public RuleEnforcerData(IRulePostProcessor rulePostProcessor) {
    //Note: Currently IRulePostProcessor is not serializable so that we need assign post processor as transient field
    _rulePostProcessor = rulePostProcessor;
  }

  public IRulePostProcessor getRulePostProcessor() {
    return _rulePostProcessor;
  }

  /**
   * Sets the post processor again after the data was read back from storage.
   */
  public void setRulePostProcessor(IRulePostProcessor rulePostProcessor) {
    _rulePostProcessor = rulePostProcessor;
  }

  /**
   * Processes data extracted from particular codebase unit. It should prepare data that will be
   * globally postprocessed.
   * @param dataToProcess data subset
   */
  public abstract void processData(T dataToProcess);

  /**
   * Merges data with another instance of rule enforcer data. Called when aggregating results from
   * particular codebase units.
   * @param data other rule enforcer data to merge into this one
   */
  public abstract void merge(RuleEnforcerData<T> data);
}
