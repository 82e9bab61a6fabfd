package com.ellelia.xtest.common.api.ai;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * AI rate limit exception.
 * <p>
 * Thrown when requests exceed the rate limit.
 * </p>
 *
 */
public class AIRateLimitException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AIRateLimitException( String sMessage, Throwable cause ) {

    // Wrap the service's rate-limit response error as cause when available.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with the specified <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AIRateLimitException( String sMessage ) {

    // Message-only form for a limit detected without an underlying exception.
    super( sMessage );
  }

  /**
   * Irrelevant for compatibility; readObject always throws.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Throws a {@link java.io.NotSerializableException} if this object is ever serialized. If this
   * object is serialized, one of its subclasses will be serialized instead.
   * 
   * @param in
   *          the input stream
   * @throws java.io.IOException
   */
  private void readObject( ObjectInputStream in ) throws IOException {

    // Deserialization always fails, naming the runtime class.
    throw new NotSerializableException( getClass().getName() );
  }
}
