/*
 * Represents the value returned by a method call, optionally invoked on a target object argument,
 * together with its parameter arguments and a call number. The constructor reads the target method
 * from the call's binary descriptor to fix the return type. It also pools the method signature
 * text and detects calls made through a member pointer. Presentation, kind, variable description
 * type and signature each prepend the target object's form when a target exists. A call number
 * other than -1 is appended as '#n' to the presentation, and the number also takes part in
 * equality.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.presentation.UPresentation;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.List;

public class MethodCallArgument extends AbstractSingleValueArgument {

  private IMethodCall _methodCall;
  private IArgument _targetObject;
  /**
   * Pooled signature text; the value "?" makes presentationIsCorrect return false.
   */
  private String _sMethodSignature;
  private IModelGeneralType _returnType;
  private IArgument[] _params;
  /**
   * The value -1 suppresses the '#n' suffix; equals compares this field but hashCode ignores it.
   */
  private int _methodCallNumber;
  /**
   * True for a call through a member pointer: the '->' after a dereferenced target is then dropped
   * and the kind becomes FuncPtrCall.
   */
  private boolean _bFuncPtrCall;

  public MethodCallArgument(IArgument targetObject, IArgument[] params, IMethodCall methodCall, int methodCallNumber) {
    IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    IModelMethod targetMethod = descriptor.getTargetMethod();
    
    _methodCall = methodCall;
    _targetObject = targetObject;

    _sMethodSignature = GlobalObjectPools.INSTANCE.strings().get(UPresentation.getMethodSignature(methodCall));
    _params = params;
    // Taken from the call's target method, not from the call expression, and returned unchanged by
    // getType.
    _returnType = targetMethod.getReturnGeneralType();
    _methodCallNumber = methodCallNumber;
    _bFuncPtrCall = isMethodCallViaFunctionPointer(methodCall);
  }

  public void setCallNumber(int methodCallNumber) {
    _methodCallNumber = methodCallNumber;
  }

  public int getCreationNumber() {
    return _methodCallNumber;
  }


  @Override
  public IArgument copy(){
    IArgument copyOfTargetObject = _targetObject != null ? _targetObject.copy() : null;
    // The constructor recomputes the signature and the pointer flag from the call, so the next two
    // lines restore values that setMethodSignature or clearFuncPtrCallFlag may have changed. Only
    // the target object is deep-copied; the params array is shared.
    MethodCallArgument result = new MethodCallArgument(copyOfTargetObject, _params, _methodCall, _methodCallNumber);
    result._sMethodSignature = _sMethodSignature;
    result._bFuncPtrCall = _bFuncPtrCall;
    return result;
  }

  public IArgument getTargetObject(){
    return _targetObject;
  }

  public IArgument[] getParams(){
    return _params;
  }

  public void setTargetObject(IArgument targetObjectArg){
    _targetObject = targetObjectArg;
  }

  public void setParams(IArgument[] params){
    _params = params;
  }

  @Override
  public List<ILValue> getRelatedLValues(){
    // Only the target object contributes lvalues; parameters add none, and a call without a target
    // yields an empty list.
    List<ILValue> results = new ArrayList<ILValue>();

    if (_targetObject != null){
      results.addAll(_targetObject.getRelatedLValues());
    }
    return results;
  }

  @Override
  public List<IArgument> getRelatedLArguments(){
    List<IArgument> result = new ArrayList<IArgument>();
    
    if(_targetObject != null) {
      result.add(_targetObject);
    }
    
    return result;
  }

  @Override
  public boolean presentationIsCorrect(){
    // A target whose presentation is incorrect makes the whole call incorrect, even when the
    // signature is known.
    if (_targetObject != null && !_targetObject.presentationIsCorrect()){
      return false;
    }
    return !"?".equals(_sMethodSignature);
  }

  public String getMethodSignature(){
    return _sMethodSignature;
  }

  public void setMethodSignature(String sMethodSignature){
    _sMethodSignature = GlobalObjectPools.INSTANCE.strings().get(sMethodSignature);
  }

  public String getPresentationWihtoutCallNumber(){
    String sTargetObjectPresentation = getTargetObjectPresentation();
    
    StringBuilder sb = new StringBuilder();
    
    // The target prefix already ends in its separator, so target a and signature S give a.S.
    sb.append(sTargetObjectPresentation);
    sb.append(_sMethodSignature);
    
    return GlobalObjectPools.INSTANCE.strings().get(sb.toString());
  }

  public void clearFuncPtrCallFlag(){
    _bFuncPtrCall = false;
  }

  private String getTargetObjectPresentation(){
    if (_targetObject == null){
      return "";
    }
    StringBuilder sb = new StringBuilder();
    // A dereferenced target *p gives p->S, or p directly followed by S for a member-pointer call;
    // any other target t gives t.S.
    if (_targetObject instanceof PointerDerefArgument){
      sb.append(((PointerDerefArgument)_targetObject).getPointerArgument().getPresentation());
      if (!_bFuncPtrCall){
        sb.append("->");
      }
    } else {
      sb.append(_targetObject.getPresentation());
      sb.append(".");
    }
    return sb.toString();
  }

  @Override
  public String getPresentation(){
    // Example: target a, signature S and call number 3 give a.S#3; with number -1 the result is
    // a.S.
    if (showPresentationWithMethodCallNumber()){
      String sPresentationWithoutCallNumber = getPresentationWihtoutCallNumber();
      
      StringBuilder sb = new StringBuilder();
      
      sb.append(sPresentationWithoutCallNumber);
      sb.append("#").append(_methodCallNumber);
      
      return GlobalObjectPools.INSTANCE.strings().get(sb.toString());
    }
    String sPresentationWithoutCallNumber = getPresentationWihtoutCallNumber();
    
    return GlobalObjectPools.INSTANCE.strings().get(sPresentationWithoutCallNumber);
  }

  private boolean showPresentationWithMethodCallNumber(){
    return _methodCallNumber != -1;
  }

  @Override
  public String getKind() throws PreconditionException{
    if (_targetObject == null){
      // Without a target the kind is plain MethodCall, with no prefix.
      return "MethodCall";
    }
    if (_bFuncPtrCall){
      return createMessage(_targetObject.getKind(), "FuncPtrCall", ".");
    }
    return createMessage(_targetObject.getKind(), "MethodCall", ".");
  }

  @Override
  public IModelGeneralType getType(){
    return _returnType;
  }

  @Override
  public String getVariableDescriptionType() throws PreconditionException{
    String sThisType = getThisArgumentDescriptionType();
      
    if (_targetObject == null){
      return sThisType;
    }
    // Example: target description T and this argument's own description D give T|D.
    return createMessage(UArgumentType.getVariableDescriptionType(_targetObject), sThisType, "|");
  }

  @Override
  public String getSignature() throws PreconditionException{
     if (_targetObject == null) {
       return _sMethodSignature;
     }
     // Example: a target signature X gives X|S, where S is the pooled method signature.
     return createMessage(_targetObject.getSignature(), _sMethodSignature, "|");
  }

  public boolean isFuncPtrCall(){
    return _bFuncPtrCall;
  }

  private String createMessage(String targetObject, String methodCall, String separator){
    StringBuilder sb = new StringBuilder();
    
    sb.append(targetObject);
    sb.append(separator);
    sb.append(methodCall);
    
    return GlobalObjectPools.INSTANCE.strings().get(sb.toString());
  }

  /**
   * Two missing targets count as equal; one missing target means the arguments are unequal.
   */
  private boolean targetObjectsAreEqual(IArgument first, IArgument second){
    if (first == null && second == null){
      return true;
    }
    if (first == null || second == null){
      return false;
    }
    return first.equals(second);
  }

  @Override
  public int hashCode() {
    // Hashes only the call node; equal arguments share an equal call, so this agrees with equals.
    return _methodCall.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof MethodCallArgument)) {
      return false;
    }

    MethodCallArgument other = (MethodCallArgument)obj;

    return _methodCall.equals(other._methodCall) && 
      targetObjectsAreEqual(_targetObject, other._targetObject) && 
      _methodCallNumber == other._methodCallNumber;
  }

  
  private static boolean isMethodCallViaFunctionPointer(IMethodCall methodCall){
    ITyped methodCallTargetObject = methodCall.getBinaryDescriptor().getTargetObject();
    
    if (methodCallTargetObject != null)
    {
      // Typedefs and const are stripped first so that an aliased member-pointer type is still
      // found; the test looks at the element type of the target object's type.
      IModelGeneralType targetObjectType = UModelGeneralType.stripTypedefsAndConst(methodCallTargetObject.getType());

      if (targetObjectType.getElementType() instanceof IMemberPointerGeneralType)
      {
        return true;
      }
    }
    return false;
  }
}
