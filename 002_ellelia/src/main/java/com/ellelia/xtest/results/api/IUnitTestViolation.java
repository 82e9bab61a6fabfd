package com.ellelia.xtest.results.api;

/**
 * A failure of a unit test.
 */
public interface IUnitTestViolation extends IExecutionViolation {

  /**
   * Returns the exception that made the test fail, or <code>null</code>.
   */
  public IThrowable getThrowable();

}
