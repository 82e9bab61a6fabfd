/*
 * Message-only OidcException subtype, so callers can catch this case separately from other
 * OidcException failures.
 */
package com.ellelia.xtest.common.oidc;

public class OidcCancelledAuthException extends OidcException {

  private static final long serialVersionUID = 2708789826087473513L;

  public OidcCancelledAuthException( String sMessage ){
    super( sMessage );
  }

}
