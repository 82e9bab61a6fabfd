package com.ellelia.xtest.common.api.ai;

/**
 * AI incomplete result exception.
 * <p>
 * Thrown when AI service returns incomplete result due to length limitation.
 * </p>
 *
 */
public class AIIncompleteResultException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIIncompleteResultException( String sMessage, Throwable cause ) {

    // Carries whatever partial-result failure caused the truncation as cause.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with a <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIIncompleteResultException( String sMessage ) {

    // Message-only form for truncation detected without an underlying exception.
    super( sMessage );
  }

  /**
   * Deserialization still fails through AIException.readObject, so this value is never matched.
   */
  private static final long serialVersionUID = -8369088074094306100L;
}
