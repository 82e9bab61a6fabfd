package com.ellelia.xtest.common.oidc;

/**
 * Thrown when the server answers that it did not expect an access token.
 */
public class OidcUnexpectedTokenResponseException extends OidcResponseException {

  private static final long serialVersionUID = 1L;

  /**
   * The error code is passed on to OidcResponseException together with the message.
   */
  public OidcUnexpectedTokenResponseException( String sMessage, int errorCode ) {
    super( sMessage, errorCode );
  }
}
