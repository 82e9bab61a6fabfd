/*
 * Shared constants for OIDC discovery and HTTP handling: the well-known suffix appended to an
 * issuer URI, the JSON keys read from the discovery document, HTTP status codes used as
 * thresholds, and several property, key and environment variable names.
 */
package com.ellelia.xtest.common.oidc;

public interface IOidcConstants {
  String OIDC_CONFIGURATION_URI = "/.well-known/openid-configuration"; //$NON-NLS-1$

  String OIDC_AUTHORIZATION_ENDPOINT = "authorization_endpoint"; //$NON-NLS-1$

  String OIDC_TOKEN_ENDPOINT = "token_endpoint"; //$NON-NLS-1$

  String OIDC_LOGOUT_ENDPOINT = "end_session_endpoint"; //$NON-NLS-1$

  String OIDC_DEVICE_CODE_ENDPOINT = "device_authorization_endpoint"; //$NON-NLS-1$

  /**
   * OidcConfiguration.checkResponse compares status codes against the 500 and 400 values with >=,
   * so those two act as the lower bounds of ranges.
   */
  int HTTP_INTERNAL_SERVER_ERROR_STATUS_CODE = 500;

  int HTTP_BAD_REQUEST_STATUS_CODE = 400;

  int HTTP_UNAUTHORIZED_STATUS_CODE = 401;

  int HTTP_NOT_FOUND_STATUS_CODE = 404;

  int HTTP_PRECOGNITION_REQUIRED = 428;

  int HTTP_MULTIPLE_CHOICES_STATUS_CODE = 300;

  int HTTP_OK_STATUS_CODE = 200;

  String OIDC_REFRESH_TOKEN_KEY = "oidc.refresh.token";//$NON-NLS-1$

  String OIDC_REFRESH_TOKEN_VALID_TIME_SYSTEM_PROPERTY = "parasoft.oidc.refresh.token.valid.time";//$NON-NLS-1$

  String OIDC_LOGOUT_ENABLED_ENV = "PARASOFT_OIDC_LOGOUT_ENABLED";//$NON-NLS-1$

}
