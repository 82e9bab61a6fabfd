/*
 * Tests a method-call path element against a call-element kind, with access to the precondition
 * rule state.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;

public interface IMethodCallElementKindMatcher {
  boolean match(MethodCallPathElement element, PreconditionRuleState preconditionRuleState);
}
