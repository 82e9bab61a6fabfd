package com.ellelia.xtest.common.api.ai;

/**
 * AI job cancellation exception.
 * <p>
 * Thrown when the job is cancelled.
 * </p>
 *
 */
public class AIJobCancellationException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIJobCancellationException( String sMessage, Throwable cause ) {

    // Wrap the cancellation signal as cause when one exists.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with a <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIJobCancellationException( String sMessage ) {

    // Message-only form for a cancellation noticed by polling rather than by a thrown exception.
    super( sMessage );
  }

  /**
   * Inherited readObject in AIException blocks deserialization regardless.
   */
  private static final long serialVersionUID = 1L;
}
