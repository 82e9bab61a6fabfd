package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Collections;
import java.util.List;

/**
 * Call graph used without pre-analysis: no calls are known and a call reaches only its static
 * target.
 */
final public class DummyMethodCallGraph implements IMethodCallGraph {
  private DummyMethodCallGraph() {
  }

  public List<IModelMethod> getMethods() {
    return Collections.emptyList();
  }

  public List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    return Collections.emptyList();
  }

  /**
   * No calls are known, so no method has callers.
   */
  public IModelMethod[] getMethodsCallingMethod( IModelMethod method ) {
    return IModelMethod.EMPTY;
  }

  public IModelMethod[] getPossibleCallTargets( IMethodCall methodCall ) {
    // Only the static target is returned, and a call without one reaches nothing. A new
    // one-element array is built on each call.
    return methodCall.getTargetMethod() == null ? IModelMethod.EMPTY
                                                : new IModelMethod[] { methodCall.getTargetMethod() };
  }

  public IModelMethod[] getPossibleCallTargets( CallTarget callTarget ) {
    return callTarget.getMethod() == null ? IModelMethod.EMPTY
                                                : new IModelMethod[] { callTarget.getMethod() };
  }

  public static DummyMethodCallGraph INSTANCE = new DummyMethodCallGraph();
}
