package com.ellelia.xtest.common.api.ai;

/**
 * AI secure connection exception.
 * <p>
 * Thrown when secure connection failed, e.g. self-signed certificate in certificate chain is not known.
 * </p>
 *
 */
public class AISecureConnectionException extends AIException {

  /**
   * Constructs an exception with a <code>String</code> message and underlying {@link Throwable}.
   * 
   * @param sMessage -
   *          message describing this exception
   * @param cause -
   *          underlying cause of this exception
   */
  public AISecureConnectionException( String sMessage, Throwable cause ) {

    // The cause usually holds the TLS or certificate failure needed to diagnose the chain.
    super( sMessage, cause );
  }

  /**
   * Constructs an exception with the specified <code>String</code> message.
   * 
   * @param sMessage -
   *          message describing this exception
   */
  public AISecureConnectionException( String sMessage ) {

    // Message-only form when no underlying TLS exception is available.
    super( sMessage );
  }

  /**
   * Inherited readObject in AIException blocks deserialization regardless.
   */
  private static final long serialVersionUID = 1L;
}
