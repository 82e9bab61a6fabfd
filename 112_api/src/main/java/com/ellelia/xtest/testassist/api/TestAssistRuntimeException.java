package com.ellelia.xtest.testassist.api;

/**
 * A description of an exception occurring within Test Assist library-related API
 * used by product UI integration code to later handle/display the error.
 */
public class TestAssistRuntimeException extends RuntimeException {

  /** Serial version uid. */
  private static final long serialVersionUID = 1L;


  /**
   * Creates a new exception with the specified message text.
   * @param msg Exception message text.
   */
  public TestAssistRuntimeException( final String msg ) {
    // Unchecked counterpart of TestAssistException, so callers need not declare or catch it.
    super( msg );
  }

  /**
   * Creates a new wrapper exception for a given cause exception.
   * @param cause Cause exception.
   */
  public TestAssistRuntimeException( final Throwable cause ) {
    // The message is taken from cause.toString() when cause is not null, as in RuntimeException.
    super( cause );
  }

  /**
   * Creates a new exception with the specified cause exception and custom message text.
   * @param msg Custom exception message text
   * @param cause Cause exception.
   */
  public TestAssistRuntimeException( final String msg, final Throwable cause ) {
    super( msg, cause );
  }
}
