/*
 * Rule reporting blocking-function findings, built on the multithreading composite rule. It hands
 * an optional model stream to each TshlRuleEnforcer it creates and treats findings with the same
 * point and cause as duplicates.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.TshlRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;

public class TshlRule extends AbstractMultithreadingCompositeRule {
  /**
   * Model input stream given to every enforcer; it is null when the two-argument constructor is
   * used.
   */
  private final InputStream _modelUrl;

  public TshlRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    this(sAnalyzerId, ruleDescription, null);
  }

  public TshlRule(String sAnalyzerId, IRuleDescription ruleDescription, InputStream modelUrl) {
    super(sAnalyzerId, ruleDescription);
    _modelUrl = modelUrl;
  }

  /**
   * @return Rule enforcer object configured with specified parameters.
   */
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each enforcer gets a new MultithreadingRuleParameters instance, while the one stream held by
    // this rule is shared by all enforcers it creates.
    return new TshlRuleEnforcer(new MultithreadingRuleParameters(), params, this, _modelUrl);
  }

  /**
   * return Default rule error message pattern.
   */
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {
        Messages.BLOCKING_FUNCTION_RULE_MESSAGE
    };
  }

  /**
   * Returns default rule cause point message pattern.
   */
  @Override
  public String getDefaultCauseMessage() {
    return Messages.BLOCKING_FUNCTION_RULE_SOURCE;
  }

  /**
   * Returns default rule effect point message pattern.
   */
  @Override
  public String getDefaultPointMessage() {
    return Messages.BLOCKING_FUNCTION_RULE_POINT;
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    // Findings that share both point and cause are treated as duplicates.
    return DuplicateHandler.POINT_CAUSE;
  }
}
