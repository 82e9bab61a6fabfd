/*
 * Checked exception that ITestClassProvider methods declare for failures; its constructors pass a
 * message, a cause, or both straight to Exception.
 */
package com.ellelia.xtest.common.ui.testassist.testgen;

/**
 * Exception thrown by test class provider.
 */
public class TestClassProviderException extends Exception {
  private static final long serialVersionUID = 1L;

  public TestClassProviderException( String msg ) {
    super( msg );
  }

  public TestClassProviderException( Throwable cause ) {
    super( cause );
  }

  public TestClassProviderException( String msg, Throwable cause ) {
    super( msg, cause );
  }
}
