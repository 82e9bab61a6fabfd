/*
 * OidcException subtype with a message constructor and a message-plus-cause constructor. Both pass
 * their arguments unchanged to OidcException.
 */
package com.ellelia.xtest.common.oidc;

public class OidcInvalidCredentialsException extends OidcException {

  private static final long serialVersionUID = -4096700850619776564L;

  /** Constructor for this class. */
  public OidcInvalidCredentialsException( String sMessage ){
    super( sMessage );
  }

  public OidcInvalidCredentialsException( String sMessage, Throwable cause ){
    super( sMessage, cause );
  }

}
