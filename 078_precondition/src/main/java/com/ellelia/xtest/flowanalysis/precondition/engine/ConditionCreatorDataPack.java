/*
 * Holds the mutable state shared while conditions are built: constructor data keyed by the
 * constructed object, temporary-variable assignments, a this-reference stack, a trace, a
 * method-exit flag and the settings. collectConstructorPresentation stores a CtorData only when
 * the entered method is a constructor, and getCtorData later finds it by the same target object.
 * putTemporaryVariableAssignement fills the map that findTempVariableAssignToValue reads.
 * Parameter arguments are built by UArgumentCreator with this pack passed in, so the creator can
 * consult the state already collected.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.ThisReferenceArgumentStack;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConditionCreatorDataPack {

  /**
   * Keyed by the call's target object; a second constructor entry for the same object replaces the
   * earlier CtorData.
   */
  private Map<ITyped, CtorData> _ctorData = new HashMap<ITyped, CtorData>();
  private Map<TemporaryVariable, ILValue> _tempVariableAssignment = new HashMap<TemporaryVariable, ILValue>();
  private ThisReferenceArgumentStack _thisReferenceArgumentStack = new ThisReferenceArgumentStack();
  private Trace _trace = new Trace();
  private boolean _isMethodExitFromEnteredMethod;
  private IPreconditionSettings _settings;


  public ConditionCreatorDataPack(IPreconditionSettings settings) {
    _settings = settings;
  }

  public boolean isMethodExitFromEnteredMethod() {
    return _isMethodExitFromEnteredMethod;
  }

  public void setIsMethodExitFromEnteredMethod(boolean isMethodExitFromEnteredMethod) {
    _isMethodExitFromEnteredMethod = isMethodExitFromEnteredMethod;
  }

  public CtorData getCtorData(ITyped variable) {
    return _ctorData.get(variable);
  }

  public Collection<CtorData> getCtorData() {
    return _ctorData.values();
  }

  /**
   * Calls to non-constructor methods are ignored, so only constructed objects ever get a CtorData.
   */
  public void collectConstructorPresentation(MethodEntering methodEntering) {
    IMethodCall methodCall = methodEntering.getMethodCall();
    IModelMethod targetMethod = methodCall.getTargetMethod();
    ITyped targetObject = methodCall.getTargetObject();
    if (targetMethod.isConstructor()) {
      Argument[] params = createParamArguments(methodCall);
      CtorData ctorData = new CtorData(methodCall, params);
      _ctorData.put(targetObject, ctorData);
    }
  }

  private Argument[] createParamArguments(IMethodCall methodCall) {
    int paramSize = methodCall.getParameters().length;
    // With no parameters the shared Argument.EMPTY is returned instead of a new array, so every
    // index passed to setParametr on that CtorData is out of range.
    if (paramSize == 0) {
      return Argument.EMPTY;
    }
    Argument[] params = new Argument[paramSize];
    // Position i of the result matches parameter i of the call, which is what setParametr indexes
    // into.
    for (int i = 0; i < paramSize; i++) {
      ISimpleExpression param = methodCall.getParameters()[i];
      params[i] = UArgumentCreator.createArgument(param, this, _settings);
      }
    return params;
  }

  public ThisReferenceArgumentStack getThisReferenceArgumentStack() {
    return _thisReferenceArgumentStack;
  }

  public Trace getTrace(){
    return _trace;
  }

  public void putTemporaryVariableAssignement(TemporaryVariable tempVar, ILValue value){
    _tempVariableAssignment.put(tempVar, value);
  }

  /**
   * The map is keyed by TemporaryVariable, so this returns null for any value that was not
   * recorded as a temporary.
   */
  public ILValue findTempVariableAssignToValue(ILValue value){
    return _tempVariableAssignment.get(value);
  }



  public static class CtorData {

    private Argument[] _params;
    private IMethodCall _methodCall;

    public CtorData(IMethodCall methodCall, Argument[] params) {
      _params = params;
      _methodCall = methodCall;
    }

    public IMethodCall getMethodCall() {
      return _methodCall;
    }

    public Argument[] getParams() {
      return _params;
    }

    /**
     * Writes into the same array that getParams returns, so a caller already holding that array
     * sees the change.
     */
    public void setParametr(int index, Argument argument) {
      _params[index] = argument;
    }
  }
}
