package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

/**
 * Invocations path to some data passed as an argument to a method. The method invocation part of
 * preconditions.
 */
public interface IInvocationsPath {

  /**
   * The invocation path is a part of preconditions.
   */
  public ITestPreconditions getOwner();

  /**
   * Invoked method with the argument data in path.
   */
  public IModelMethod getInvocationMethod();

  /**
   * The position of argument.
   */
  public int getArgIndex();
}
