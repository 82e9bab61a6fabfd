package com.ellelia.xtest.common.oidc;

/**
 * Thrown when the identity provider reports that the session of the token is no longer active.
 */
public class OidcSessionNotActiveException extends OidcException {

  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; no cause is kept.
   */
  public OidcSessionNotActiveException( String sMessage ) {
    super( sMessage );
  }
}
