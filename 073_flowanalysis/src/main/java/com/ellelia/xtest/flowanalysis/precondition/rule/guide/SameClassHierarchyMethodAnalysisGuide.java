/*
 * Decides which called methods the precondition analysis steps into when the analysis is limited
 * to the current method's class hierarchy. A call is entered when its target object is this. It is
 * also entered when the called method is static and declared in the current method's declaring
 * type or in one of that type's supertypes. All other calls are not entered.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.guide;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public class SameClassHierarchyMethodAnalysisGuide extends PreconditionMethodAnalysisGuide {
  
  /**
   * The method under analysis; its declaring type anchors the hierarchy test.
   */
  private IModelMethod _currentModelMethod;
  
  public SameClassHierarchyMethodAnalysisGuide(IModelMethod currentModelMethod){
    // enterToMethods is overridden and uses no call strategy.
    super(null);
    _currentModelMethod = currentModelMethod;
  }
  
  @Override
  public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement ){
    IMethodCall methodCall = methodCallPathElement.getMethodCall();
    IModelMethod methodCallTargetMethod = methodCall.getBinaryDescriptor().getTargetMethod();
    
    // The this check comes first, so instance calls on this are entered whatever the callee's
    // declaring type is.
    if (isMethodCallOnThisTargetObject(methodCall)){
      return true;
    } else if (UFlags.isStatic( methodCallTargetMethod.getFlags() )
        && isTheSameClassHierarchyTypes(methodCallTargetMethod.getDeclaringType(), _currentModelMethod.getDeclaringType())){
      return true;
    }
    // methods of other class hierarchies are never entered
    return false;
  }
  
  private boolean isMethodCallOnThisTargetObject( IMethodCall methodCall ){
    ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
    return targetObject instanceof ThisReference;
  }
  
  /**
   * The test is directional: it is true when first equals second or is among second's supertypes.
   * Example: if the current class B extends A, a static method of A passes, but a static method of
   * a subclass C of B does not.
   */
  private boolean isTheSameClassHierarchyTypes(IModelType first, IModelType second){
    // A missing declaring type on either side counts as outside the hierarchy.
    if (first==null || second==null){
      return false;
    } else {
      if (first.equals(second)){
        return true;
      } else {
        for (IModelType superType : second.getAllSupertypes()){
          if(superType.equals(first)){
            return true;
          }
        }
        return false;
      }
    }
  }
}
