package com.ellelia.xtest.common.ui.testassist.testgen;

/**
 * Exception thrown if it's not possible to create test.
 */
public class TestCreatorException extends Exception {
  /**
   * Thrown by ITestCreator.newTest; constructors pass a message, a cause, or both, unchanged to
   * Exception.
   */
  private static final long serialVersionUID = 1L;

  public TestCreatorException( String msg ) {
    super( msg );
  }

  public TestCreatorException( Throwable cause ) {
    super( cause );
  }

  public TestCreatorException( String msg, Throwable cause ) {
    super( msg, cause );
  }
}
