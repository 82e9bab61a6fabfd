/*
 * Talks to an OpenID Connect token endpoint over HTTP to obtain, refresh and end sessions;
 * subclasses supply grant-specific request parameters and may override the creation endpoint or
 * HTTP client. createAccessToken and refreshToken share one path: form-encoded POST, a client from
 * createHttpClient, the UTF-8 body, checkResponse turning error statuses into console messages and
 * exceptions, then createOrUpdateAccessTokenResponse parsing the JSON. That method builds a new
 * AccessTokenResponse or updates the given one, and writes it to the token storage file through
 * TokenDataKeeper. Every error path reports through the console handler.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Abstract class for creating access token
 */
public abstract class AbstractAccessTokenProducer {

  /**
   * URL used for refresh and, by default, for creation; refresh always uses it because
   * getTokenRefreshEndpoint is final.
   */
  protected String                        _tokenEndpoint;
  private String                          _logoutEndpoint;
  /**
   * Dereferenced without a null check on every error path, so it must be non-null whenever a
   * request can fail.
   */
  protected IConsoleHandler               _consoleHandler;
  protected String                        _clientId;
  /**
   * Sent as client_secret only when non-blank; see addClientSecretProperty.
   */
  private String                          _clientSecret;
  /**
   * Scope list joined once in the constructor by OidcUtil.scopesListToString and sent as the scope
   * parameter of create and refresh requests.
   */
  private String                          _scopes;
  /**
   * Not assigned by the constructor; it is the file passed to TokenDataKeeper.storeTokenData
   * whenever a token is created or refreshed.
   */
  protected File                          _tokenStorageFile;
  /**
   * May be null, in which case logAccessTokenObtained skips the event.
   */
  protected AbstractOidcLogEventListener  _consoleEventListener;

  /**
   * Response keys and OAuth error codes read by checkResponse and handleBadRequestError; the
   * protected ones are shared with subclasses.
   */
  protected static final String HTTP_RESPONSE_KEY_ERROR             = "error";
  protected static final String HTTP_RESPONSE_KEY_ERROR_DESCRIPTION = "error_description";
  protected static final String INVALID_GRANT                       = "invalid_grant";
  protected static final String INVALID_SCOPE                       = "invalid_scope";
  protected static final String UNAUTHORIZED_CLIENT                 = "unauthorized_client";
  protected static final String INVALID_REQUEST                     = "invalid_request";

  protected static final String HTTP_REQUEST_KEY_GRANT_TYPE                       = "grant_type";
  protected static final String HTTP_REQUEST_KEY_CLIENT_ID                        = "client_id";
  protected static final String HTTP_RESPONSE_KEY_ACCESS_TOKEN                    = "access_token";

  private static final String HTTP_REQUEST_KEY_CLIENT_SECRET                  = "client_secret";
  private static final String HTTP_REQUEST_KEY_SCOPE                          = "scope";
  private static final String HTTP_KEY_REFRESH_TOKEN                          = "refresh_token";
  private static final String HTTP_RESPONSE_KEY_ID_TOKEN                      = "id_token";
  private static final String HTTP_RESPONSE_KEY_ACCESS_TOKEN_EXPIRES_IN       = "expires_in";
  private static final String HTTP_KEY_REFRESH_TOKEN_EXPIRES_IN               = "refresh_expires_in";

  protected AbstractAccessTokenProducer( String tokenEndpoint, String logoutEndpoint, IConsoleHandler consoleHandler, String clientId, String clientSecret, List<String> scopes,
      AbstractOidcLogEventListener consoleEventListener ) {
    _tokenEndpoint = tokenEndpoint;
    _logoutEndpoint = logoutEndpoint;
    _consoleHandler = consoleHandler;
    _clientId = clientId;
    _clientSecret = clientSecret;
    _scopes = OidcUtil.scopesListToString( scopes );
    _consoleEventListener = consoleEventListener;
  }

  /**
   * Obtains a fresh token with the parameters from getCreateTokenRequestParameters; a 200 response
   * is parsed into a new AccessTokenResponse that is also stored to disk, while error statuses
   * surface as exceptions from checkResponse.
   */
  public AccessTokenResponse createAccessToken() throws OidcException {
    String createTokenEndpoint = getCreateTokenEndpoint();
    HttpPost request = new HttpPost( createTokenEndpoint );
    List<BasicNameValuePair> parameters = getCreateTokenRequestParameters();

    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    try {
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      client = createHttpClient( createTokenEndpoint );
      response = client.execute( request );

      String responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
      checkResponse( responsePayload, response.getStatusLine().getStatusCode(), createTokenEndpoint );
      return createOrUpdateAccessTokenResponse( responsePayload, null, createTokenEndpoint, null );
    } catch( SSLException e ) {
      writeErrorToConsole( Messages.WRONG_CERTIFICATE, createTokenEndpoint );
      // Unlike the other cases, a certificate failure raises the credentials exception subtype.
      throw new OidcInvalidCredentialsException( Messages.OIDC_WRONG_CERTIFICATE_MESSAGE, e );
    } catch( org.apache.http.conn.ConnectTimeoutException e ) {
      writeErrorToConsole( Messages.CONNECTION_TIMEOUT, createTokenEndpoint );
      throw new OidcException( "Connection timeout", e );
    } catch( UnsupportedEncodingException e ) {
      writeErrorToConsole( Messages.CANNOT_ENCODE_PARAMETERS, createTokenEndpoint );
      throw new OidcException( "Cannot encode parameters", e );
    } catch( ClientProtocolException e ) {
      writeErrorToConsole( Messages.CANNOT_EXECUTE_REQUEST, createTokenEndpoint );
      throw new OidcException( "Cannot execute request (http protocol error)", e );
    } catch( IOException e ) {
      writeErrorToConsole( Messages.CONNECTION_REFUSED, createTokenEndpoint );
      throw new OidcException( e );
    } finally {
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  /**
   * Renews the tokens in place: the given response is mutated and saved again rather than a new
   * object returned.
   */
  public void refreshToken( AccessTokenResponse accessTokenResponse ) throws OidcException {
    String tokenRefreshEndpoint = getTokenRefreshEndpoint();
    // Fails before any network call when there is nothing to refresh with, e.g. a null response or
    // one whose refresh token is no longer valid.
    if( accessTokenResponse == null || !accessTokenResponse.isRefreshTokenValid() ) {
      writeErrorToConsole( Messages.REFRESH_TOKEN_EXPIRED, tokenRefreshEndpoint );
      throw new OidcException( "Refresh token expired" );
    }

    HttpPost request = new HttpPost( getTokenRefreshEndpoint() );
    List<BasicNameValuePair> parameters = getRefreshTokenRequestParameters( accessTokenResponse.getRefreshToken() );

    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    try {
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      client = createHttpClient( tokenRefreshEndpoint );
      response = client.execute( request );

      String responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
      checkResponse( responsePayload, response.getStatusLine().getStatusCode(), tokenRefreshEndpoint );
      // the old refresh token is kept when the response doesn't contain a new one
      createOrUpdateAccessTokenResponse( responsePayload, accessTokenResponse, tokenRefreshEndpoint, accessTokenResponse.getRefreshToken() );
    } catch( java.io.UnsupportedEncodingException e ) {
      writeErrorToConsole( Messages.CANNOT_ENCODE_PARAMETERS, tokenRefreshEndpoint );
      throw new OidcException( "Cannot encode parameters", e );
    } catch( ClientProtocolException e ) {
      writeErrorToConsole( Messages.CANNOT_EXECUTE_REQUEST, tokenRefreshEndpoint );
      throw new OidcException( "Cannot execute request (http protocol error)", e );
    } catch( ConnectTimeoutException e ) {
      writeErrorToConsole( Messages.CONNECTION_TIMEOUT, tokenRefreshEndpoint );
      throw new OidcException( "Connection timeout", e );
    } catch( IOException e ) {
      writeErrorToConsole( Messages.CONNECTION_REFUSED, tokenRefreshEndpoint );
      throw new OidcException( e );
    } finally {
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  /**
   * Ends the server-side session using the refresh token and does nothing when there is none. Any
   * failure, including a status of 300 or more, is wrapped in OidcException by the catch-all, so
   * an OidcException thrown inside arrives wrapped a second time.
   */
  protected void logout( AccessTokenResponse accessTokenResponse ) throws OidcException {
    if( accessTokenResponse == null || accessTokenResponse.getRefreshToken() == null ) {
      return;
    }
    String logoutEndpoint = getLogoutEndpoint();
    CloseableHttpResponse response = null;
    CloseableHttpClient client = null;
    try {
      HttpPost request = new HttpPost( logoutEndpoint );
      List<BasicNameValuePair> parameters = getLogoutRequestParameters( accessTokenResponse.getRefreshToken() );

      client = createHttpClient( logoutEndpoint );
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      response = client.execute( request );
      StatusLine statusLine = response.getStatusLine();
      if( statusLine == null || statusLine.getStatusCode() >= 300 ) {
        int statusCode = statusLine.getStatusCode();
        throw new OidcException( "Server responded with " + statusCode + " status code" );
      }
      Logger.getLogger().debug( "Deleted OIDC session from the server" );
    } catch( Throwable thr ) {
      throw new OidcException( thr );
    } finally {
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  private String getLogoutEndpoint() {
    return _logoutEndpoint;
  }

  /**
   * Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
   * addClientSecretProperty appends to it.
   */
  private List<BasicNameValuePair> getRefreshTokenRequestParameters( String refreshToken ) {
    List<BasicNameValuePair> parameters = new ArrayList<>( Arrays.asList(
      new BasicNameValuePair( HTTP_REQUEST_KEY_GRANT_TYPE, "refresh_token" ),
      new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ),
      new BasicNameValuePair( HTTP_KEY_REFRESH_TOKEN, refreshToken ),
      new BasicNameValuePair( HTTP_REQUEST_KEY_SCOPE, _scopes )
    ) );

    addClientSecretProperty( parameters );
    return parameters;
  }

  /**
   * Omits client_secret entirely when the secret is empty or blank, so clients without a secret
   * send no such field.
   */
  protected void addClientSecretProperty( List<BasicNameValuePair> parameters ) {
    if( UString.isNonEmptyTrimmed( _clientSecret ) ) {
      parameters.add( new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_SECRET, _clientSecret ) );
    }
  }

  /**
   * Sends only client_id and refresh_token with no secret; subclasses can override to change the
   * list.
   */
  protected List<BasicNameValuePair> getLogoutRequestParameters( String refreshToken ) {
    return new ArrayList<>( Arrays.asList(
      new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ),
      new BasicNameValuePair( HTTP_KEY_REFRESH_TOKEN, refreshToken )
    ) );
  }

  /**
   * Defaults to the token endpoint; overridable so creation can use another URL while refresh
   * stays on _tokenEndpoint.
   */
  protected String getCreateTokenEndpoint() {
    return getTokenRefreshEndpoint();
  }

  final protected String getTokenRefreshEndpoint() {
    return _tokenEndpoint;
  }

  /**
   * HttpClients.createSystem configures the client from JVM system properties such as proxy and
   * TLS settings; the url is ignored here but lets subclasses choose a client per endpoint.
   */
  protected CloseableHttpClient createHttpClient( String url ) {
    return HttpClients.createSystem();
  }

  /**
   * Returns normally for 200 and throws for recognised errors, logging the payload of any non-200
   * response as a warning first. Statuses that match no branch, such as 201 or 302, also return
   * normally, and the caller then parses the body as a token response.
   */
  protected void checkResponse( String responsePayload, int statusCode, String endpoint ) throws OidcException {
    if( statusCode == HttpStatus.SC_OK ) {
      return;
    } else {
      Logger.getLogger().warn( responsePayload );
    }

    // For 400 the error_description text picks a specific message; the first two matches ignore
    // case, the rest are exact. With no recognised description, the OAuth error code decides
    // through handleBadRequestError, which always throws.
    if( statusCode == HttpStatus.SC_BAD_REQUEST ) {
      JSONObject jsonResponse = new JSONObject( responsePayload );
      String errorMessage = null;
      if( jsonResponse.has( "error_description" ) ) {
        errorMessage = jsonResponse.getString( "error_description" );
      }
      if( UString.equalsIgnoreCase( errorMessage, "INVALID_CREDENTIALS: Invalid client credentials" ) ) {
        writeErrorToConsole( Messages.INVALID_CREDENTIALS, endpoint );
        throw new OidcInvalidCredentialsException( Messages.OIDC_INVALID_CREDENTIALS_MESSAGE );
      } else if( UString.equalsIgnoreCase( errorMessage, "Invalid client secret" ) ) {
        writeErrorToConsole( Messages.INVALID_SECRET, endpoint );
        throw new OidcInvalidCredentialsException( Messages.OIDC_INVALID_CLIENT_SECRET_MESSAGE );
      } else if( UString.equals( errorMessage, "Session not active" ) ) {
        writeErrorToConsole( Messages.SESSION_NOT_ACTIVE, endpoint );
        // Session expiry gets its own exception type, separate from the credential errors.
        throw new OidcSessionNotActiveException( Messages.SESSION_NOT_ACTIVE );
      } else if( UString.equals( errorMessage, "Refresh token expired" ) ) {
        writeErrorToConsole( Messages.REFRESH_TOKEN_EXPIRED, endpoint );
        throw new OidcException( Messages.REFRESH_TOKEN_EXPIRED );
      } else if( UString.equals( errorMessage, "Invalid refresh token" ) ) {
        writeErrorToConsole( Messages.INVALID_REFRESH_TOKEN, endpoint );
        throw new OidcException( Messages.INVALID_REFRESH_TOKEN );
      } else if( UString.equals( errorMessage, "Client secret not provided in request" ) ) {
        // Written to the console directly, without the endpoint template that writeErrorToConsole
        // adds.
        OidcUtil.writeOnConsole( _consoleHandler.getConsole(), Messages.OIDC_NO_CLIENT_SECRET_MESSAGE, MessageSeverity.HIGH );
        throw new OidcInvalidCredentialsException( Messages.OIDC_NO_CLIENT_SECRET_MESSAGE );
      } else {
        String error = jsonResponse.getString( HTTP_RESPONSE_KEY_ERROR );
        handleBadRequestError( error, endpoint );
      }
    } else if( statusCode == HttpStatus.SC_NOT_FOUND ) {
      writeErrorToConsole( Messages.NOT_FOUND, endpoint );
      throw new OidcException( "404 not found" );
    } else if( statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR ) {
      writeErrorToConsole( Messages.SERVER_ERROR, endpoint );
      throw new OidcException( "Server error with " + statusCode + " status code" );
    } else if( statusCode >= HttpStatus.SC_UNAUTHORIZED ) {
      writeErrorToConsole( NLS.getFormatted( Messages.OTHER_HTTP_ERROR, statusCode ), endpoint );
      throw new OidcException( "Server responded with " + statusCode + " status code" );
    }
  }

  /**
   * Maps an OAuth error code to a console message, falling back to the generic unauthorized
   * message for unknown or null codes, and always throws, never returning normally.
   */
  protected void handleBadRequestError( String error, String endpoint ) throws OidcException {
    String message;
    if( INVALID_GRANT.equals( error ) ) {
      message = Messages.INVALID_OR_EXPIRED_AUTH_DATA;
    } else if( INVALID_SCOPE.equals( error ) ) {
      message = Messages.INVALID_SCOPE;
    } else if( UNAUTHORIZED_CLIENT.equals( error ) ) {
      message = Messages.UNAUTHORIZED_CLIENT;
    } else if( INVALID_REQUEST.equals( error ) ) {
      message = Messages.INVALID_REQUEST;
    } else {
      message = Messages.UNAUTHORIZED;
    }
    writeErrorToConsole( message, endpoint );
    throw new OidcException( message );
  }

  /**
   * Formats the endpoint and message into the OIDC error template and writes it at high severity.
   */
  protected void writeErrorToConsole( String errorMessage, String endpoint ) {
    OidcUtil.writeOnConsole( _consoleHandler.getConsole(), NLS.getFormatted( Messages.OIDC_ERROR_MESSAGE, endpoint, errorMessage ), MessageSeverity.HIGH );
  }

  /**
   * Parses a 200 token response. With accessTokenResponse null it builds, announces and stores a
   * new response; otherwise it updates that object. refreshToken is the fallback used when the
   * response carries none.
   */
  protected AccessTokenResponse createOrUpdateAccessTokenResponse( String jsonResponse, AccessTokenResponse accessTokenResponse, String endpoint, String refreshToken )
      throws OidcException {
    String accessToken = null;
    String idToken = null;
    long accessTokenExpiresIn = 0;
    long refreshTokenExpiresIn = 0;

    try {
      JSONObject responseObj = new JSONObject( jsonResponse );
      accessToken = responseObj.getString( HTTP_RESPONSE_KEY_ACCESS_TOKEN );
      // A refresh_token in the response replaces the fallback; when it cannot be read, the
      // fallback is kept if non-blank, otherwise the error is rethrown.
      try {
        refreshToken = responseObj.getString( HTTP_KEY_REFRESH_TOKEN );
      } catch( JSONException e ) {
        // if refresh token isn't set, it means that we can have old refresh token
        if( UString.isEmptyTrimmed( refreshToken ) ) {
          throw e;
        }
      }
      if( responseObj.has( HTTP_RESPONSE_KEY_ID_TOKEN ) ) {
        idToken = responseObj.getString( HTTP_RESPONSE_KEY_ID_TOKEN );
      }
      accessTokenExpiresIn = responseObj.getLong( HTTP_RESPONSE_KEY_ACCESS_TOKEN_EXPIRES_IN );

      // Refresh lifetime priority: the system property if it parses to a non-zero value, then
      // refresh_expires_in from the response, then the default. E.g. property 3600 gives 3600
      // whatever the server says; property abc logs a warning and leaves 0, so a response without
      // refresh_expires_in ends at 7776000.
      String customRefreshTokenValidTime = System.getProperty( "parasoft.oidc.refresh.token.valid.time" );
      if( UString.isNonEmptyTrimmed( customRefreshTokenValidTime ) ) {
        try {
          refreshTokenExpiresIn = Long.valueOf( customRefreshTokenValidTime );
        } catch( NumberFormatException e ) {
          Logger.getLogger().warn( "Wrong format of 'parasoft.oidc.refresh.token.valid.time' property: " + customRefreshTokenValidTime );
        }
      }
      if( refreshTokenExpiresIn == 0 ) {
        if( responseObj.has( HTTP_KEY_REFRESH_TOKEN_EXPIRES_IN ) ) {
          refreshTokenExpiresIn = responseObj.getLong( HTTP_KEY_REFRESH_TOKEN_EXPIRES_IN );
        }
      } else {
        Logger.getLogger().debug( "Using refresh token expires time from 'parasoft.oidc.refresh.token.valid.time': " + refreshTokenExpiresIn );
      }
      if( refreshTokenExpiresIn == 0 ) {
        refreshTokenExpiresIn = DEFAULT_REFRESH_TOKEN_EXPIRES_IN;
        Logger.getLogger().debug( "Using default refresh token expires time: " + refreshTokenExpiresIn );
      }
    } catch( JSONException e ) {
      // JSON errors are logged at debug level and rethrown unchanged.
      Logger.getLogger().debug( "Cannot parse JSON response.", e );
      throw e;
    }

    // Even after parsing succeeds, a blank token or a zero expires_in counts as an invalid
    // response and is reported on the console before throwing.
    boolean noAccessToken = UString.isEmptyTrimmed( accessToken );
    boolean noRefreshToken = UString.isEmptyTrimmed( refreshToken );
    boolean noAccessTokenExpiresIn = accessTokenExpiresIn == 0;

    if( noAccessToken || noRefreshToken || noAccessTokenExpiresIn ) {
      writeErrorToConsole( Messages.INVALID_RESPONSE, endpoint );
      Logger.getLogger().debug( "Missing required data in access token response hasAccessToken=" + ( !noAccessToken ) + ", hasRefreshToken=" + ( !noRefreshToken )
        + ", hasAccessTokenExpiresIn=" + ( !noAccessTokenExpiresIn ) );
      throw new OidcException( "Cannot retrieve required data from access token" );
    }

    // Refresh path: no user lookup or listener event, just update and store.
    if( accessTokenResponse != null ) {
      Logger.getLogger().debug( "OIDC token refreshed from " + endpoint );
      return updateAccessTokenResponse( accessTokenResponse, accessToken, refreshToken, accessTokenExpiresIn, refreshTokenExpiresIn, idToken );
    }
    // New-token path: the user name is decoded from the id token, which is null when the response
    // had none, together with the access token, then announced to the listener and the log.
    String userName = OidcUtil.decodeUserNameFromIdToken( idToken, accessToken );
    logAccessTokenObtained( userName, endpoint );
    Logger.getLogger().info( "OIDC token obtained for user: " + userName + " from: " + endpoint );

    AccessTokenResponse response = new AccessTokenResponse( accessToken, refreshToken, accessTokenExpiresIn, refreshTokenExpiresIn, idToken );
    TokenDataKeeper.storeTokenData( getTokenStorageFile(), response );
    return response;
  }

  protected void logAccessTokenObtained( String userName, String endpoint ) {
    if( _consoleEventListener != null ) {
      _consoleEventListener.logAccessTokenObtained( userName, endpoint );
    }
  }

  /**
   * Overwrites every field of the given response, setting idToken to null when the refreshed
   * response had none, then saves it to the token storage file.
   */
  protected AccessTokenResponse updateAccessTokenResponse( AccessTokenResponse accessTokenResponse, String accessToken, String refreshToken, long accessTokenExpireDate,
      long refreshTokenExpireDate, String idToken ) {
    accessTokenResponse.setAccessToken( accessToken );
    accessTokenResponse.setRefreshToken( refreshToken );
    accessTokenResponse.setAccessTokenExpireDate( accessTokenExpireDate );
    accessTokenResponse.setRefreshTokenExpireDate( refreshTokenExpireDate );
    accessTokenResponse.setIdToken( idToken );

    TokenDataKeeper.storeTokenData( getTokenStorageFile(), accessTokenResponse );
    return accessTokenResponse;
  }

  private File getTokenStorageFile() {
    return _tokenStorageFile;
  }

  /**
   * Base creation parameters are client_id, scope and, when set, client_secret; no grant_type is
   * added here, so subclasses override this to supply their grant.
   */
  protected List<BasicNameValuePair> getCreateTokenRequestParameters() {
    List<BasicNameValuePair> parameters = new ArrayList<>();
    parameters.add( new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ) );
    parameters.add( new BasicNameValuePair( HTTP_REQUEST_KEY_SCOPE, _scopes ) );
    addClientSecretProperty( parameters );
    return parameters;
  }

  /**
   * Fallback refresh lifetime used when neither the system property nor the response gives a
   * non-zero value.
   */
  private static final Long DEFAULT_REFRESH_TOKEN_EXPIRES_IN = 7776000L;
}
