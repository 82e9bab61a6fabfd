package com.ellelia.xtest.testassist.api.testgen.executors;

/**
 * Provides the executor for test creation requests.
 */
public interface ITestCreationRequestExecutorsProvider {
  /**
   * Returns the executor used to carry out test creation requests.
   */
  ITestCreationRequestExecutor getExecutor();
}
