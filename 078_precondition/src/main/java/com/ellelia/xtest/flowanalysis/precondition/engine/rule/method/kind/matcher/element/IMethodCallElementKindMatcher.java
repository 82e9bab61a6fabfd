/*
 * Tests whether a method-call path element belongs to a kind, given the current precondition rule
 * state.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;

public interface IMethodCallElementKindMatcher {

   boolean match( MethodCallPathElement element, PreconditionRuleState ruleState );

}
