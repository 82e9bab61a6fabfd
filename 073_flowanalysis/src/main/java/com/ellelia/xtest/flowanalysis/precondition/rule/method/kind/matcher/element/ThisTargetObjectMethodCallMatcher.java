/*
 * Matches a method call whose target expression is a this reference.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;

public class ThisTargetObjectMethodCallMatcher implements IMethodCallElementKindMatcher {

  @Override
  public boolean match(MethodCallPathElement element, PreconditionRuleState ruleState) {
    IMethodCall methodCall = element.getMethodCall();
    ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
    // This check is purely syntactic: unlike BaseMethodCallMatcher, it reads no simulation state
    // and never sets the omitted-call flag on the rule state.
    return targetObject instanceof ThisReference;
  }

}
