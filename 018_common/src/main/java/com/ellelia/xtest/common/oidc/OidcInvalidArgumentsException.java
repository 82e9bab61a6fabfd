/*
 * OidcException subtype whose message and message-plus-cause constructors delegate straight to
 * OidcException, so callers can catch it separately.
 */
package com.ellelia.xtest.common.oidc;

public class OidcInvalidArgumentsException extends OidcException {

  private static final long serialVersionUID = -4096700850619776564L;

  public OidcInvalidArgumentsException( String sMessage   ){
    super( sMessage );
  }

  public OidcInvalidArgumentsException( String sMessage, Throwable cause ){
    super( sMessage, cause );
  }

}
