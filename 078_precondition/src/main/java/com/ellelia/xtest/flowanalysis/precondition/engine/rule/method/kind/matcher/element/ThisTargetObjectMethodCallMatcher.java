/*
 * Matches a call by its syntax alone, when the target object expression is a ThisReference. Unlike
 * BaseMethodCallMatcher it reads no simulation state and does not set the omitted-call flag on the
 * rule state.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;

public class ThisTargetObjectMethodCallMatcher implements IMethodCallElementKindMatcher {

   @Override
   public boolean match( MethodCallPathElement element, PreconditionRuleState ruleState ) {
      IMethodCall methodCall = element.getMethodCall();
      ITyped targetObject = methodCall.getTargetObject();
      return targetObject instanceof ThisReference;
   }

}
