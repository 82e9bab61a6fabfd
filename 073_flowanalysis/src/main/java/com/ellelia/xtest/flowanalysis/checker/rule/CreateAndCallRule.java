package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.CreateAndCallRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collection;

/**
 * Base class for rules analyzing objects created and immediately called a function on that object.
 */
public abstract class CreateAndCallRule extends CompositeRule {

  protected CreateAndCallRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Subclasses supply the initial-call matchers, the expected-call matcher and the all-or-any
    // reach policy.
    return new CreateAndCallRuleEnforcer(params, this, getInitialMethodCallMatchers(), getExpectedCallsMatcher(),
        allExpectedCallsNeedToBeReached());
  }

  /**
   * @return The list of methods which call to violation indicates that object state was not yet changed.
   */
  protected abstract Collection<IMethodCallMatcher<? extends Object>> getInitialMethodCallMatchers();

  /**
   * @return The expected calls to be matched for object using matcher methods from {@link CreateAndCallRuleEnforcer}.
   */
  protected abstract CreateAndCallRuleEnforcer.ExpectedCallPointMatcher getExpectedCallsMatcher();

  /**
   * @return <code>true</code> if all expected calls need to be reached on one path for report, <code>false</code> means
   *         sufficient are calls from one path.
   */
  protected abstract boolean allExpectedCallsNeedToBeReached();
}
