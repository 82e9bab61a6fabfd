package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

/**
 * Path with no owner, no invoked method and no argument.
 */
public class EmptyPath implements IInvocationsPath {
  /**
   * Shared single instance; the path holds no state, so one object serves every caller.
   */
  public static final IInvocationsPath INSTANCE = new EmptyPath();
  /**
   * This path has no owner.
   */
  public ITestPreconditions getOwner() {
    return null;
  }
  /**
   * This path does not go through method invocation.
   */
  public IModelMethod getInvocationMethod() {
    return null;
  }
  /**
   * This path does not go through method invocation.
   */
  public int getArgIndex() {
    // Minus one marks that no argument position applies, since there is no invoked method.
    return -1;
  }

}
