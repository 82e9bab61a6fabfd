/*
 * Another OidcResponseException subtype. Its constructors forward a message and an optional
 * integer code, leaving getCause null.
 */
package com.ellelia.xtest.common.oidc;

public class OidcDeviceTokenExpiredException extends OidcResponseException {

  private static final long serialVersionUID = -1245956131560304561L;

  public OidcDeviceTokenExpiredException( String sMessage ){
    super( sMessage );
  }

  public OidcDeviceTokenExpiredException( String sMessage, int errorCode ){
    super( sMessage, errorCode );
  }

}
