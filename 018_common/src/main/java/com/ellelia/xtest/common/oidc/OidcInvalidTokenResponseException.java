/*
 * OidcResponseException subtype. Its message-only form leaves getCode at zero, and its second form
 * stores the given code.
 */
package com.ellelia.xtest.common.oidc;

public class OidcInvalidTokenResponseException extends OidcResponseException {

  private static final long serialVersionUID = -1807499619775470681L;

  public OidcInvalidTokenResponseException( String sMessage ){
    super( sMessage );
  }

  public OidcInvalidTokenResponseException( String sMessage, int errorCode ){
    super( sMessage, errorCode );
  }

}
