/*
 * Matches method calls made on a variable rather than on this, and records the call's target
 * object with the assert-state controller. The input is first unwrapped through RulesUtil, so
 * wrapped and bare elements are handled alike.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;

public class MethodWithVariableTargetObjectAssertion extends AssertionRuleFragment {

  public MethodWithVariableTargetObjectAssertion(
    String description,
    AssertStateController stateController) {
    super(description, stateController);
  }

  @Override
  public boolean match(Object object, FlowPath path) {
    Object unwrapped = RulesUtil.getElement(object);
    if (unwrapped instanceof IMethodCall) {
      IMethodCall methodCall = (IMethodCall)unwrapped;
      ITyped object_with_method = methodCall.getBinaryDescriptor().getTargetObject();
      // A target that is not an lvalue, or is the this reference, falls through to false and
      // nothing is recorded.
      if (object_with_method instanceof ILValue && !(object_with_method instanceof ThisReference)) {
        _stateController.addMatchedObject(object_with_method);
        return true;
      }
    }
    return false;
  }
}
