/*
 * Wraps another method analysis guide so that a settable flag decides where penalties come from:
 * the wrapped guide when the flag is set, ALL_METHODS otherwise. Decisions about entering methods,
 * or allowing a path without entering them, always go to the wrapped guide, while the virtual-call
 * target analysis type is fixed to EXCLUSIVE_UNKNOWN_TARGETS for every path.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;

public class AvoidCodeModelMethodAnalysisGuide implements IMethodAnalysisGuide {

  private IMethodAnalysisGuide _oryginalGuide;

  /**
   * Defaults to false, so a new wrapper uses ALL_METHODS penalties until
   * setIsCodeModelMethod(true) is called.
   */
  private boolean _isCodeModelMethod;

  private AvoidCodeModelMethodAnalysisGuide(IMethodAnalysisGuide oryginalGuide) {
    _oryginalGuide = oryginalGuide;
  }

  public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
    if (_isCodeModelMethod) {
      return _oryginalGuide.getPenalty(path, methodCallPathElement);
    } else {
      return ALL_METHODS.getPenalty(path, methodCallPathElement);
    }
  }
  
  public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType(FlowPath path) {
    return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
  }

  public boolean allowPathWithoutMethodEntering(FlowPath path, MethodCallPathElement methodCallPathElement) {
    return _oryginalGuide.allowPathWithoutMethodEntering(path, methodCallPathElement);
  }

  public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement) {
    return _oryginalGuide.enterToMethods(path, methodCallPathElement);
  }

  public void setIsCodeModelMethod(boolean isCodeModelMethod) {
    _isCodeModelMethod = isCodeModelMethod;
  }

  public boolean isCodeModelMethod() {
    return _isCodeModelMethod;
  }

  /**
   * Hands back an existing wrapper unchanged instead of nesting a second one, so repeated calls on
   * the same guide share one flag.
   */
  public static AvoidCodeModelMethodAnalysisGuide createAvoidCodeModelMethodAnalysisGuide(IMethodAnalysisGuide oryginalGuide) {
    if(oryginalGuide instanceof AvoidCodeModelMethodAnalysisGuide) {
      return (AvoidCodeModelMethodAnalysisGuide) oryginalGuide;
    }else {
      return new AvoidCodeModelMethodAnalysisGuide(oryginalGuide);
    }
  }
}
