/*
 * Null-object IExceptionsFinder: every query answers as if nothing is thrown, returning the shared
 * empty type or element arrays, and false from isAlwaysThrows. The private constructor leaves
 * INSTANCE as the only object, shared by all callers.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

public class DummyExceptionsFinder implements IExceptionsFinder {

  private DummyExceptionsFinder() {}

  public IModelGeneralType[] getThrownTypes(IModelMethod modelMethod) {
    return IModelGeneralType.EMPTY;
  }

  public IModelGeneralType[] getPossibleThrownTypes(IMethodCall methodCall) {
    return IModelGeneralType.EMPTY;
  }

  public boolean isAlwaysThrows( IModelMethod modelMethod )
  {
    return false;
  }

  public IModelGeneralType[] getThrownTypes(IExceptionBlock exceptionBlock) {
    return IModelGeneralType.EMPTY;
  }

  public IControlFlowElement[] getExceptionGenerators(IModelMethod modelMethod, IModelGeneralType type) {
    return IControlFlowElement.EMPTY;
  }

  public IControlFlowElement[] getExceptionGenerators(IExceptionBlock block, IModelGeneralType type) {
    return IControlFlowElement.EMPTY;
  }

  /**
   * Because the returned EMPTY arrays are shared by every caller, callers must not write into
   * them.
   */
  public static final IExceptionsFinder INSTANCE = new DummyExceptionsFinder();
}
