/*
 * At a method exit, finds the call that was exited. When that call's target object is an lvalue,
 * it records the target with the set-state controller and reports a match. Any other element or
 * target gives false.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

public class TargetObjectIsOfTypeVariable extends InitializationRuleFragment {

  public TargetObjectIsOfTypeVariable(String sDescription, SetStateController setStateController) {
    super(sDescription, setStateController);
  }

  @Override
  public boolean match(Object object, FlowPath path) {
    Object object_unwrapped = RulesUtil.getElement(object);
    // Only a MethodExit carries the call whose target is checked, so every other unwrapped element
    // is rejected here.
    if (!(object_unwrapped instanceof MethodExit)) {
      return false;
    }
    MethodExit exited = (MethodExit)object_unwrapped;
    IMethodCall methodCall = exited.getMethodCall();
    ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
    if (targetObject == null || !(targetObject instanceof ILValue)) {
      return false;
    }
    _setStateController.addMatchedObject(targetObject);
    return true;
  }
}
