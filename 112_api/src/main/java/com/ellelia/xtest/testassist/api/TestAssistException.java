package com.ellelia.xtest.testassist.api;

/**
 * A description of an exception occurring within Test Assist library-related API
 * used by product UI integration code to later handle/display the error.
 */
public class TestAssistException extends Exception {

  /** Serial version uid. */
  private static final long serialVersionUID = 1L;


  /**
   * Creates a new exception with the specified message text.
   * @param msg Exception message text.
   */
  public TestAssistException( final String msg ) {
    // The message is kept as given; no cause is attached, so getCause() returns null.
    super( msg );
  }

  /**
   * Creates a new wrapper exception for a given cause exception.
   * @param cause Cause exception.
   */
  public TestAssistException( final Throwable cause ) {
    // The Throwable constructor takes its message from cause.toString() when cause is not null.
    super( cause );
  }

  /**
   * Creates a new exception with the specified cause exception and custom message text.
   * @param msg Custom exception message text
   * @param cause Cause exception.
   */
  public TestAssistException( final String msg, final Throwable cause ) {
    super( msg, cause );
  }
}
