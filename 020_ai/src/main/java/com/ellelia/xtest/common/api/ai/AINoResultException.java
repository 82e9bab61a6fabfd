package com.ellelia.xtest.common.api.ai;

/**
 * AI no result exception.
 * <p>
 * Thrown when AI service does not return any result.
 * </p>
 *
 */
public class AINoResultException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AINoResultException( String sMessage, Throwable cause ) {

    // Wrap the failure that left the service without any result.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with a <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AINoResultException( String sMessage ) {

    // Message-only form for an empty response.
    super( sMessage );
  }

  /**
   * Never compared on read, since AIException.readObject always throws.
   */
  private static final long serialVersionUID = 8278319870260480924L;
}
