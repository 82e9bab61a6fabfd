package com.ellelia.xtest.common.oidc;

/**
 * Thrown when the identity provider or the user did not answer in time.
 */
public class OidcTimeoutException extends OidcException {

  private static final long serialVersionUID = 1L;

  /**
   * Message and cause are both passed on to OidcException.
   */
  public OidcTimeoutException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
