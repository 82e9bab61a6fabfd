/*
 * Represents the result of a method call inside a precondition: an optional target object, a
 * displayed signature, a return type, parameter arguments, a call number and, when built from a
 * control-flow call, that call itself. The first constructor derives the signature, return type
 * and function-pointer flag from the control-flow call. The second takes these values directly and
 * leaves the call absent. Naming joins the target's qualified name with the signature. A global
 * output-format property decides whether parameters count in containment checks and whether the
 * call number is shown.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.presentation.UPresentation;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Argument for a method call.
 * 
 */
public class MethodCallArgument extends CallableVariableArgument {

  private TypedArgument _targetObject;
  private String _sMethodSignature;
  private IModelGeneralType _returnType;
  private Argument[] _params;
  private boolean _bFuncPtrCall;
  /**
   * Null when the second constructor was used; getModelMethod and match rely on that check.
   */
  private IMethodCall _methodCall;

  /**
   * Creates method call argument.
   * 
   * @param targetObject The object on which method is called.
   * @param params Method call parameters.
   * @param methodCall Method call from Control Flow Element.
   * @param callNumber Number of method call
   */
  public MethodCallArgument(TypedArgument targetObject,
                            Argument[] params,
                            IMethodCall methodCall,
                            int callNumber) {
    super(callNumber);
    _targetObject = targetObject;
    // Signature, return type and function-pointer flag are computed once here; later setters can
    // change the signature without touching the stored call.
    _sMethodSignature = UPresentation.getMethodCallPresentation(methodCall);
    _params = params;
    _returnType = getReturnType(methodCall);
    _bFuncPtrCall = isMethodCallViaFunctionPointer(methodCall);
    _methodCall = methodCall;
  }

  /**
   * Creates method call argument.
   * 
   * @param targetObject The object on which method is called.
   * @param sMethodSignature Name of called method.
   * @param returnType Return type of called method.
   */
  public MethodCallArgument(TypedArgument targetObject, String sMethodSignature,
                            IModelGeneralType returnType) {
    // No control-flow call is kept, so _bFuncPtrCall stays false and _params is Argument.EMPTY.
    super(1); // call number 1
    _targetObject = targetObject;
    _sMethodSignature = sMethodSignature;
    _returnType = returnType;
    _params = Argument.EMPTY;
  }

  @Override
  public VariableArgument createCloneObject(
                                             @SuppressWarnings("rawtypes") IdentityHashMap clones)
                                                                                                  throws CloneNotSupportedException {
    TypedArgument copyOfTargetObject = cloneTargetObject(clones);

    Argument[] paramsCopy;
    // An empty parameter list reuses Argument.EMPTY instead of allocating a new array.
    if (_params.length == 0) {
      paramsCopy = Argument.EMPTY;
    } else {
      paramsCopy = new Argument[_params.length];
      for (int i = 0; i < _params.length; i++) {
        paramsCopy[i] = UDeepCloning.getClone(clones, _params[i]);
      }
    }
    MethodCallArgument methodCallArgument = null;
    // The constructor is chosen by whether a control-flow call is stored, so a copy keeps the same
    // form as the original.
    if (_methodCall != null) {
      methodCallArgument =
        new MethodCallArgument(copyOfTargetObject, paramsCopy, _methodCall, getCallNumber());
    } else {
      methodCallArgument = new MethodCallArgument(copyOfTargetObject, _sMethodSignature, _returnType);
    }
    // These assignments after construction restore state that the constructor would otherwise
    // recompute or reset: a signature set through setMethodSignature, a function-pointer flag
    // cleared by clearFuncPtrCallFlag, and the copied parameters that the second constructor
    // replaces with the empty array.
    methodCallArgument.setShouldShowCallNumber(shouldShowCallNumber());
    methodCallArgument._bFuncPtrCall = _bFuncPtrCall;
    methodCallArgument._sMethodSignature = _sMethodSignature;
    methodCallArgument._params = paramsCopy;
    return methodCallArgument;
  }

  private TypedArgument cloneTargetObject(IdentityHashMap clones) throws CloneNotSupportedException {
    if (_targetObject == null)
      return null;

    // If the clone of the target is not a TypedArgument, the copy ends up with no target object.
    Argument clone = (Argument)UDeepCloning.getClone(clones, _targetObject);
    return clone instanceof TypedArgument ? (TypedArgument)clone : null;
  }

  @Override
  public TypedArgument getParent() {
    return _targetObject;
  }

  public Argument[] getParams() {
    return _params;
  }

  public void clearFuncPtrCallFlag() {
    _bFuncPtrCall = false;
  }

  public boolean isFuncPtrCall() {
    return _bFuncPtrCall;
  }

  public String getMethodSignature() {
    return _sMethodSignature;
  }

  /**
   * Sets method signature.
   * 
   * @param sMethodSignature new method signature
   */
  public void setMethodSignature(String sMethodSignature) {
    _sMethodSignature = sMethodSignature;
  }

  public void setTargetObject(TypedArgument targetObject) {
    _targetObject = targetObject;
  }

  public void setParams(Argument[] params) {
    _params = params;
  }

  @Override
  public String getKind() {
    if (_bFuncPtrCall) {
      return "FuncPtrCall";
    } else {
      return "MethodCall";
    }
  }

  @Override
  public IModelGeneralType getType() {
    return _returnType;
  }

  @Override
  public String getVariableDescriptionType() {
    return getThisArgumentDescriptionType();
  }

  @Override
  public String getName() {
    StringBuilder sb = new StringBuilder(_sMethodSignature);

    // The call-number suffix is added only when the superclass flag asks for it and the
    // method-call description output format is off.
    if (shouldShowCallNumber() && !FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      sb.append(getCallNumberSuffix());
    }

    return sb.toString();
  }

  @Override
  public String getNameWithParent() {
    StringBuilder sb = new StringBuilder();
    sb.append(getTargetObjectPresentation());
    sb.append(getName());
    return sb.toString();
  }

  private String getTargetObjectPresentation() {
    if (_targetObject == null)
      return "";

    StringBuilder sb = new StringBuilder();

    // For a dereferenced pointer p, the dereference node is skipped: a normal call renders as
    // p->name, while a function-pointer call gets no arrow, so p is followed directly by the name.
    // Any other target renders as target.name.
    if (_targetObject instanceof PointerDerefArgument) {
      sb.append(UArgument.getNameWithParent(((PointerDerefArgument)_targetObject).getParent()));
      if (!isFuncPtrCall()) {
        sb.append("->"); //NOSONAR
      }
    } else {
      sb.append(UArgument.getNameWithParent(_targetObject));
      sb.append(".");//NOSONAR
    }
    return sb.toString();
  }

  /**
   * Check if variable is correct or not.
   * 
   * @return true if is correct, otherwise return false.
   */
  @Override
  public boolean isCorrect() {
    if (_targetObject != null && !_targetObject.isCorrect()) {
      return false;
    }
    // A signature equal to ? makes the argument incorrect even when the target is correct.
    return !"?".equals(_sMethodSignature);
  }

  @Override
  public String getSignature() {
    return _sMethodSignature;
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters) {

    // Parameters are searched only when the caller asks for it and the method-call description
    // output format is on. Each parameter is checked for equality before recursing into it;
    // otherwise the check falls through to the parent.
    if (bConsiderParameters
        && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      for (Argument param : _params) {
        if (param.equals(argument)) {
          return true;
        }
        if (param.contains(argument, bConsiderParameters)) {
          return true;
        }
      }
    }

    return parentContains(argument, bConsiderParameters);
  }

  @Override
  public boolean contains(ILValue value) {

    // Parameters count only under the method-call description output format; a call with no target
    // and no matching parameter contains nothing.
    if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      for (Argument param : _params) {
        if (param.contains(value)) {
          return true;
        }
      }
    }

    return _targetObject != null ? _targetObject.contains(value) : false;
  }

  private static boolean isMethodCallViaFunctionPointer(IMethodCall methodCall) {
    ITyped methodCallTargetObject = methodCall.getTargetObject();
    if (methodCallTargetObject != null) {
      // Typedefs and qualifiers are stripped first so a wrapped member pointer type is still
      // detected; a null element type fails the instanceof test and yields false.
      IModelGeneralType targetObjectType =
        UModelGeneralType.stripTypedefsVolatileConstAndAtomic(methodCallTargetObject.getType());
      if (targetObjectType.getElementType() instanceof IMemberPointerGeneralType) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> when the type depends on a type parameter: it has one among its type
   *         arguments, or its element type does
   */
  private static boolean isTemplated(IModelGeneralType type) {
    // For a List<T>-style type the loop finds T as a type parameter and returns true; for a
    // pointer to T the element branch does. The identity checks against type skip an argument or
    // element that is the type itself, which would otherwise recurse without end.
    if (type == null) {
      return false;
    }
    if (type.isTypeParameter()) {
      return true;
    }
    IModelGeneralType[] typeArguments = type.getTypeArguments();
    if (typeArguments != null) {
      for (IModelGeneralType argument : typeArguments) {
        if (argument != type && isTemplated(argument)) {
          return true;
        }
      }
    }
    if (type.isArray() || type.isPointer() || type.isReference()) {
      IModelGeneralType elementType = type.getElementType();
      return elementType != null && elementType != type && isTemplated(elementType);
    }
    return false;
  }

  private static IModelGeneralType getReturnType(IMethodCall methodCall) {
    IModelGeneralType returnType = methodCall.getTargetMethod().getReturnGeneralType();
    // For a generic return type such as T, the type of the variable the call defines is used
    // instead; for example, a call returning T assigned to a String variable gets String. Without
    // a defined variable, the declared type is kept.
    if (returnType != null
        && (returnType.isTypeParameter() || isTemplated(returnType))) {
      ILValue definedVariable = methodCall.getDefinedVariable();
      if (definedVariable != null) {
        returnType = definedVariable.getType();
      }
    }
    return returnType;
  }

  @Override
  public void accept(IArgumentVisitor visitor) {
    visitor.visitMethodCallArgument(this);
  }

  @Override
  public int hashCode() {
    // Includes the superclass hash; the target is skipped when null. A null signature throws
    // here.
    int hash = 7 + super.hashCode();
    if (_targetObject != null) {
      hash = 29 * hash + _targetObject.hashCode();
    }

    hash = 29 * hash + _sMethodSignature.hashCode();
    hash = 29 * hash + Objects.hashCode(_returnType);
    // Arrays.hashCode hashes the parameters element by element, matching the Arrays.equals check
    // in equals.
    hash = 29 * hash + Arrays.hashCode(_params);

    return hash;
  }

  /**
   * @param matcher an <code>AbstractMethodMatcher</code>, to be applied to the target method of the
   *          method call, if it exists.
   * @return true, if the method call represented by this argument was matched by the {@code matcher}.
   */
  public boolean match(AbstractMethodMatcher matcher) {
    IModelMethod modelMethod = getModelMethod();
    // Arguments made by the second constructor have no model method, so any matcher yields false.
    return modelMethod != null ? matcher.match(modelMethod) : false;
  }

  /**
   * Get the underlying method call, if it exists.
   * 
   * @return the {@code IMethodCall} instance, if it exists; or {@code null}, otherwise.
   */
  public IMethodCall getMethodCall() {
    return _methodCall;
  }

  private IModelMethod getModelMethod() {
    if (_methodCall == null) {
      return null;
    }
    return _methodCall.getTargetMethod();
  }

  /**
   * Are equal ignoring parameters.
   * 
   * @param obj Method call.
   * @return true if all fields except params are equal.
   */
  public boolean equalsIgnoringParameters(Object obj) {
    // The superclass check comes first. _methodCall and _bFuncPtrCall are not compared, so two
    // calls that differ only in those pass this method.
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof MethodCallArgument)) {
      return false;
    }

    MethodCallArgument other = (MethodCallArgument)obj;

    if (!targetObjectsAreEqual(_targetObject, other._targetObject)) {
      return false;
    }
    if (!_sMethodSignature.equals(other._sMethodSignature)) {
      return false;
    }

    if (!Objects.equals(_returnType, other._returnType)) {
      return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MethodCallArgument)) {
      return false;
    }

    MethodCallArgument other = (MethodCallArgument)obj;

    if (!equalsIgnoringParameters(obj)) {
      return false;
    }

    // Parameters are compared element by element, in order.
    if (!Arrays.equals(_params, other._params)) {
      return false;
    }

    return true;
  }

  private boolean targetObjectsAreEqual(TypedArgument first, TypedArgument second) {
    // Two absent targets are equal; one absent and one present are not.
    if (first == null && second == null) {
      return true;
    }
    if (first == null || second == null) {
      return false;
    }
    return first.equals(second);
  }

  @SuppressWarnings("boxing")
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getPresentation());
    sb.append(" call number: ").append(getCallNumber());
    sb.append(" Parameters: [");
    // Parameters are listed using their own toString, separated by commas, with no separator after
    // the last.
    for (int i = 0; i < _params.length; i++) {
      sb.append(_params[i]);
      if (i < _params.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("] ");
    return sb.toString();
  }

}
