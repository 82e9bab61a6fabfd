/*
 * Combines call-element matchers with a logical OR.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;

import java.util.Set;

public class CompositeMethodCallElementKindMatcher
    implements IMethodCallElementKindMatcher {

  private Set<IMethodCallElementKindMatcher> _matchers;

  public CompositeMethodCallElementKindMatcher(Set<IMethodCallElementKindMatcher> matchers) {
    _matchers = matchers;
  }

  @Override
  public boolean match(MethodCallPathElement element, PreconditionRuleState ruleState) {
    // Stops at the first matcher that accepts, so later matchers are not run and cannot set state
    // on ruleState; an empty set gives false.
    for (IMethodCallElementKindMatcher matcher : _matchers) {
      if (matcher.match(element, ruleState)) {
        return true;
      }
    }
    return false;
  }
}
