/*
 * OidcResponseException subtype, and therefore an IOException. It is built from a message alone or
 * from a message plus an integer code that getCode returns.
 */
package com.ellelia.xtest.common.oidc;

public class OidcDTPExpectsTokenResponseException extends OidcResponseException {

  private static final long serialVersionUID = -5967021327357444840L;

  public OidcDTPExpectsTokenResponseException( String sMessage ){
    super( sMessage );
  }

  public OidcDTPExpectsTokenResponseException( String sMessage, int errorCode ){
    super( sMessage, errorCode );
  }

}
