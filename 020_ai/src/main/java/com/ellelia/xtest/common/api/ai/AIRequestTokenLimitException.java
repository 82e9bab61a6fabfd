package com.ellelia.xtest.common.api.ai;

/**
 * AI request token limit exception.
 * <p>
 * Thrown when number of tokens in chat request exceed token limit.
 * </p>
 *
 */
public class AIRequestTokenLimitException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIRequestTokenLimitException( String sMessage, Throwable cause ) {

    // Wraps the failure reporting that the request's token count exceeded the limit.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with a <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIRequestTokenLimitException( String sMessage ) {

    // Message-only form for a token-limit check without a cause.
    super( sMessage );
  }

  /**
   * Never matched on read because AIException.readObject always throws.
   */
  private static final long serialVersionUID = -964912042744527332L;
}
