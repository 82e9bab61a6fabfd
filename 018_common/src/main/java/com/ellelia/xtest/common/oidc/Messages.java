/*
 * Localized text for the OIDC package, held in public static String fields that the static
 * initializer passes to NLS.initMessages. Until that initializer has run the fields are null, and
 * nothing else here assigns them. Some fields are format patterns: OidcConfiguration passes
 * OIDC_CONFIG_ERROR_MESSAGE to NLS.getFormatted with a URI and a reason string, and that reason
 * comes from the connection group below.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String OIDC_INVALID_CREDENTIALS_MESSAGE;
  public static String OIDC_INVALID_CLIENT_SECRET_MESSAGE;
  public static String OIDC_WRONG_CERTIFICATE_MESSAGE;
  public static String OIDC_ERROR_MESSAGE;
  public static String OIDC_TOKEN_OBTAINED;
  public static String OIDC_CONFIG_ERROR_MESSAGE;
  public static String OIDC_DEVICECODE_NOT_SUPPORTED;
  public static String OIDC_CONSOLE_PREFIX;
  
  /**
   * Reason texts. OidcConfiguration uses CANNOT_EXECUTE_REQUEST, CONNECTION_TIMEOUT,
   * CONNECTION_REFUSED and SERVER_ERROR as the second argument of OIDC_CONFIG_ERROR_MESSAGE, and
   * OfflineAccessTokenProducer reports REFRESH_TOKEN_EXPIRED together with the refresh endpoint.
   */
  public static String CONNECTION_REFUSED;
  public static String WRONG_CERTIFICATE;
  public static String CONNECTION_TIMEOUT;
  public static String CANNOT_EXECUTE_REQUEST;
  public static String CANNOT_ENCODE_PARAMETERS;
  public static String SERVER_ERROR;
  public static String INVALID_CREDENTIALS;
  public static String INVALID_SECRET;
  public static String SESSION_NOT_ACTIVE;
  public static String REFRESH_TOKEN_EXPIRED;
  public static String INVALID_REFRESH_TOKEN;
  public static String INVALID_RESPONSE;
  public static String INVALID_REQUEST;
  public static String INVALID_OR_EXPIRED_AUTH_DATA;
  public static String INVALID_SCOPE;
  public static String UNAUTHORIZED_CLIENT;
  public static String UNAUTHORIZED;
  public static String NOT_FOUND;
  public static String OTHER_HTTP_ERROR;

  public static String INVALID_OIDC_ISSUER_URI;
  public static String MISSING_OIDC_ISSUER_URI;
  public static String MISSING_OIDC_CLIENT_ID;
  public static String MISSING_OIDC_KEY_STORE;
  public static String NO_OIDC_KEY_STORE;
  public static String UNABLE_LOAD_OIDC_KEY_STORE;
  public static String OIDC_NO_CLIENT_SECRET_MESSAGE;

  public static String CLOSE_BROWSER;
  public static String SUCCESSFUL_AUTHENTICATED;
  public static String OIDC_BROWSER_TIMEOUT;
  /**
   * OidcConfiguration uses this text directly as the message of the OidcTimeoutException it
   * throws.
   */
  public static String OIDC_TIMEOUT_DURING_CONNECTION_TO_SERVER;

  public static String OIDC_DEVICE_LOGIN_MESSAGE;
  public static String OIDC_DEVICE_LOGIN_COMPLETE_URL_MESSAGE;
  public static String OIDC_DEVICE_WAITING_FOR_USER;
  public static String OIDC_AUTHORIZATION_DECLINED;
  public static String OIDC_AUTHORIZATION_INVALID_DEVICE_CODE;
  public static String OIDC_AUTHORIZATION_TOKEN_EXPIRED;

  public static String OIDC_INIT_USING;

  public static String OIDC_DEVICE_STORAGE_FILE_CREATE_ERROR;
  public static String OIDC_DEVICE_STORAGE_FILE_READ_ERROR;
  public static String OIDC_DEVICE_STORAGE_FILE_WRITE_ERROR;

  public static String OIDC_MODE_NOT_SUPPORTED;

  static {
    NLS.initMessages( Messages.class );
  }

  /**
   * Private constructor, because the class only holds static fields.
   */
  private Messages(){}

}
