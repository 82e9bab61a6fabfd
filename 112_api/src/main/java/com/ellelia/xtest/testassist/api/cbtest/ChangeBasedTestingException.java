/*
 * Checked exception for change-based testing failures that carries a message, a cause, or both, as
 * ITestSuiteProvider.createTestSuites declares.
 */
package com.ellelia.xtest.testassist.api.cbtest;

public class ChangeBasedTestingException extends Exception {
  private static final long serialVersionUID = 1L;

  public ChangeBasedTestingException(String msg) {
    super(msg);
  }

  public ChangeBasedTestingException(Throwable t) {
    super(t);
  }

  public ChangeBasedTestingException(String msg, Throwable t) {
    super(msg, t);
  }
}
