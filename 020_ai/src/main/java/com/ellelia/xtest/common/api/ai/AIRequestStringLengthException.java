package com.ellelia.xtest.common.api.ai;

/**
 * AI request string length exception.
 * <p>
 * Thrown when length of a string in chat request exceed internal limit.
 * </p>
 *
 */
public class AIRequestStringLengthException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIRequestStringLengthException( String sMessage, Throwable cause ) {

    // Raised for a request string over the internal limit, optionally wrapping the detecting
    // failure.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with a <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIRequestStringLengthException( String sMessage ) {

    // Message-only form, used when the length check fails locally.
    super( sMessage );
  }

  /**
   * Deserialization still fails through the inherited AIException.readObject.
   */
  private static final long serialVersionUID = -6599901386309237418L;
}
