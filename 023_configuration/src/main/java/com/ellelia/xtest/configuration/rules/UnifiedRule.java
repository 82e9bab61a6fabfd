/*
 * Pairs one rule description with a list of rule runs and returns both through getters; neither
 * reference is copied or checked for null.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleRun;
import com.ellelia.xtest.configuration.api.rules.IUnifiedRule;

import java.util.List;

public class UnifiedRule implements IUnifiedRule {
  
  private final IRuleDescription _originalRule;
  /**
   * Stored as passed, so changes the caller later makes to this list show through getRuleRuns.
   */
  private final List<IRuleRun> _ruleRuns;
  
  public UnifiedRule( IRuleDescription originalRule, List<IRuleRun> ruleRuns ) {
    _originalRule = originalRule;
    _ruleRuns = ruleRuns;
  }

  public IRuleDescription getOriginalRule() {
    return _originalRule;
  }

  @Override
  public List<IRuleRun> getRuleRuns() {
    return _ruleRuns;
  }
}
