/*
 * Decides, for each method call met on a flow path, whether the precondition analysis should step
 * into the called method. The constructor reads the code-model setting once, and enterToMethods
 * then tries three tests in order: all CFGs of the target are code models, the call stays within
 * the current method's class hierarchy, or the target's method kinds overlap the configured kinds.
 * The first test that passes decides the result. When nothing earlier matched and the kind set is
 * empty, the call is not entered.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.guide;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.rule.UMethodKind;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

import java.util.Collections;
import java.util.Set;

public class CustomAnalysisGuide extends PreconditionMethodAnalysisGuide {

  /**
   * When true, calls made on this, and static calls into a type of the current method's declaring
   * hierarchy, are entered.
   */
  private final boolean              _bEnterClassHierarchy;
  private final boolean              _bEnterToCodeModels;
  /**
   * Method kind names that make a call enterable; an empty set switches the kind test off.
   */
  private final Set<String>          _enterMethodKinds; 
  /**
   * Method being analysed; its declaring type anchors the hierarchy check for static calls.
   */
  private final IModelMethod         _currentModelMethod;


  public CustomAnalysisGuide(boolean bEnterClassHierarchy, Set<String> enterMethodKinds, IModelMethod currentModelMethod, IPreconditionSettings settings) {
    // enterToMethods is overridden and uses no call strategy.
    super(null);
    _bEnterClassHierarchy = bEnterClassHierarchy;
    _enterMethodKinds = enterMethodKinds;
    _currentModelMethod = currentModelMethod;
    _bEnterToCodeModels = settings.shouldEnterToCodeModel();
  }
  
  @Override
  public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement) {
    IMethodCall methodCall = methodCallPathElement.getMethodCall();
    
    
    // The code-model test runs first, so such calls are entered even when neither of the other
    // options is set.
    if (_bEnterToCodeModels && isCallToMethodFromCodeModel(methodCallPathElement)) {
      return true;
    } else if (_bEnterClassHierarchy && isMethodCallToMethodFromTheSameClassHierarchy(methodCall)) {
      return true;
    } else if (_enterMethodKinds.isEmpty()) {
      return false;
    } else {
      // Entered if at least one kind of the target is also configured, e.g. target kinds {a, b}
      // against configured {b} gives true, against {c} gives false.
      Set<String> calledMethodKinds = UMethodKind.getMethodKinds(methodCallPathElement.getTargetMethod());
      return !Collections.disjoint(calledMethodKinds, _enterMethodKinds);
    }
  }
  
  private boolean isCallToMethodFromCodeModel(MethodCallPathElement methodCallPathElement) {
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    IMethodInfo methodInfo = Configuration.getScopedMethodInfoProvider().getMethodInfo(targetMethod);
    return isAllMethodCfgsAreFromCodeModel(methodInfo.getCfgs());
  }
  
  /**
   * True only when every CFG is a code model; the loop stops at the first one that is not, and an
   * empty array yields false because bResult starts false.
   */
  private boolean isAllMethodCfgsAreFromCodeModel(IMethodCfg[] methodCfgs) {
    boolean bResult = false;
    for (IMethodCfg methodCfg : methodCfgs) {
      bResult = methodCfg.isCodeModel();
      if (!bResult) {
        break;
      }
    }
    return bResult;
  }

  private boolean isMethodCallToMethodFromTheSameClassHierarchy(IMethodCall methodCall) {
    IModelMethod methodCallTargetMethod = methodCall.getBinaryDescriptor().getTargetMethod();
    // A call on this is accepted whatever its declaring type, static or not.
    if (isMethodCallOnThisTargetObject(methodCall)) {
      return true;
    }
    else if (UFlags.isStatic(methodCallTargetMethod.getFlags()) &&
             isTheSameClassHierarchyTypes(methodCallTargetMethod.getDeclaringType(), _currentModelMethod.getDeclaringType())) {
      
      return true;
    }
    
    return false;
  }

  private boolean isMethodCallOnThisTargetObject(IMethodCall methodCall) {
    ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
    return targetObject instanceof ThisReference;
  }

  /**
   * True when first equals second or is among second's supertypes, so a static call up to a
   * superclass counts but one down to a subclass does not; null on either side gives false.
   */
  private boolean isTheSameClassHierarchyTypes(IModelType first, IModelType second) {
    if (first == null || second == null) {
      return false;
    }
    if (first.equals(second)) {
      return true;
    } else {
      for (IModelType superType : second.getAllSupertypes()) {
        if (superType.equals(first)) {
          return true;
        }
      }
    }
    return false;
  }

}
