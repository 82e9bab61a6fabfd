/*
 * Gets and renews OIDC tokens by posting URL-encoded forms to a token endpoint and turning the
 * JSON reply into an AccessTokenResponse. Each request method builds its parameter list, opens a
 * new HTTP client (a key-store client or the system-configured one), sends one POST and closes the
 * response and client in finally. The body then goes to checkResponse, which maps status codes to
 * errors, and to createOrUpdateAccessTokenResponse, which parses the reply. A new result is saved
 * through TokenDataKeeper with the shared context, while a refresh rewrites the caller's object in
 * place and saves it again. Failures are written to the console with the endpoint named and
 * rethrown as OidcException or a subclass.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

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
import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenProducer {

  private final String _tokenEndpoint;
  private final String _clientId;
  private final IConsole _console;
  /**
   * Stays null when the three-argument constructor is used, and is passed unchanged to every
   * TokenDataKeeper.saveTokenData call.
   */
  private IParasoftServiceContext _context = null;

  /**
   * Form field names and JSON keys; HTTP_KEY_REFRESH_TOKEN is both a request field and a response
   * key, and HTTP_REQUEST_PASSWORD is both the grant type value and a field name.
   */
  private static final String HTTP_RESPONSE_KEY_ERROR_DESCRIPTION = "error_description";
  private static final String HTTP_RESPONSE_KEY_ACCESS_TOKEN = "access_token";
  private static final String HTTP_RESPONSE_KEY_ACCESS_TOKEN_EXPIRES_IN = "expires_in";
  private static final String HTTP_KEY_REFRESH_TOKEN = "refresh_token";
  private static final String HTTP_KEY_REFRESH_TOKEN_EXPIRES_IN = "refresh_expires_in";
  private static final String HTTP_REQUEST_KEY_GRANT_TYPE = "grant_type";
  private static final String HTTP_REQUEST_KEY_CLIENT_ID = "client_id";
  private static final String HTTP_REQUEST_KEY_CLIENT_SECRET = "client_secret";
  private static final String HTTP_REQUEST_KEY_USERNAME = "username";
  private static final String HTTP_REQUEST_PASSWORD = "password";
  private static final String HTTP_REQUEST_KEY_SCOPE = "scope";
  private static final String HTTP_REQUEST_SCOPE_OPENID_PROFILE = "openid profile";
  private static final String HTTP_REQUEST_GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
  private static final String HTTP_REQUEST_AUTHORIZATION_CODE = "code";
  private static final String HTTP_REQUEST_REDIRECT_URI = "redirect_uri";
  private static final String HTTP_REQUEST_CODE_VERIFIER = "code_verifier";

  public AccessTokenProducer( String tokenEndpoint, String clientId, IConsole console ) {
    this( null, tokenEndpoint, clientId, console );
  }

  public AccessTokenProducer( IParasoftServiceContext context, String tokenEndpoint, String clientId,
                              IConsole console ) {
    _context = context;
    _tokenEndpoint = tokenEndpoint;
    _clientId = clientId;
    _console = console;
  }

  /**
   * Password grant: sends the openid profile scope, empty username and password fields and the
   * client id, adds client_secret only when it is non-null, and returns a new saved
   * AccessTokenResponse.
   */
  public AccessTokenResponse createAccessToken( String clientSecret, KeyStore keyStore, String keyStorePassword,
                                                String keyStoreAlias ) throws OidcException {
    HttpPost request = new HttpPost( _tokenEndpoint );
    // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw
    // UnsupportedOperationException on the add below.
    List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>( Arrays.asList( new BasicNameValuePair[] {
        new BasicNameValuePair( HTTP_REQUEST_KEY_GRANT_TYPE, HTTP_REQUEST_PASSWORD ),
        new BasicNameValuePair( HTTP_REQUEST_KEY_SCOPE, HTTP_REQUEST_SCOPE_OPENID_PROFILE ),
        new BasicNameValuePair( HTTP_REQUEST_KEY_USERNAME, "" ), new BasicNameValuePair( HTTP_REQUEST_PASSWORD, "" ),
        new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ) } ) );
    if( clientSecret != null ) {
      parameters.add( new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_SECRET, clientSecret ) );
    }

    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    try {
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      // createHttpClient throws OidcException, which none of the catches below handle, so it
      // propagates as is while finally still runs.
      client = createHttpClient( keyStore, keyStorePassword, keyStoreAlias );
      response = client.execute( request );
      String responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
      // Status 400, 404 and any code of 401 or more throw here; codes below 400 fall through and
      // the body is parsed as a token reply.
      checkResponse( responsePayload, response.getStatusLine().getStatusCode() );
      return createOrUpdateAccessTokenResponse( responsePayload, null );
    } catch( SSLHandshakeException e ) {
      writeErrorToConsole( Messages.WRONG_CERTIFICATE );
      // A failed TLS handshake is reported as a certificate problem and thrown as the credentials
      // subclass, so callers can tell it apart from network errors.
      throw new OidcInvalidCredentialsException( Messages.OIDC_WRONG_CERTIFICATE_MESSAGE, e );
    } catch( ConnectTimeoutException e ) {
      writeErrorToConsole( Messages.CONNECTION_TIMEOUT );
      throw new OidcException( "Connection timeout", e );
    } catch( UnsupportedEncodingException e ) {
      writeErrorToConsole( Messages.CANNOT_ENCODE_PARAMETERS );
      throw new OidcException( "Cannot encode parameters", e );
    } catch( ClientProtocolException e ) {
      writeErrorToConsole( Messages.CANNOT_EXECUTE_REQUEST );
      throw new OidcException( "Cannot execute request (http protocol error)", e );
    } catch( IOException e ) {
      writeErrorToConsole( Messages.CONNECTION_REFUSED );
      throw new OidcException( e );
    } finally {
      // The response is closed before the client that produced it.
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  /**
   * Authorization-code grant with PKCE: posts the code, redirect URI and code verifier with no
   * client secret. The list is never added to, so the fixed-size Arrays.asList result is enough
   * here.
   */
  AccessTokenResponse createAccessToken( String authorizationCode, String redirectUri, Pkce pkce )
    throws OidcException {
    HttpPost request = new HttpPost( _tokenEndpoint );
    List<BasicNameValuePair> parameters = Arrays.asList(
        new BasicNameValuePair( HTTP_REQUEST_KEY_GRANT_TYPE, HTTP_REQUEST_GRANT_TYPE_AUTHORIZATION_CODE ),
        new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ),
        new BasicNameValuePair( HTTP_REQUEST_AUTHORIZATION_CODE, authorizationCode ),
        new BasicNameValuePair( HTTP_REQUEST_REDIRECT_URI, redirectUri ),
        // let's not send any credentials so it's public client
        new BasicNameValuePair( HTTP_REQUEST_CODE_VERIFIER, pkce.getCodeVerifier() ) );

    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    try {
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      // With no separate SSLHandshakeException or timeout branch here, those errors land in the
      // IOException branch and are reported as a refused connection.
      client = createTrustAllHttpClient();
      response = client.execute( request );
      String responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
      checkResponse( responsePayload, response.getStatusLine().getStatusCode() );
      return createOrUpdateAccessTokenResponse( responsePayload, null );
    } catch( UnsupportedEncodingException e ) {
      writeErrorToConsole( Messages.CANNOT_ENCODE_PARAMETERS );
      throw new OidcException( "Cannot encode parameters", e );
    } catch( ClientProtocolException e ) {
      writeErrorToConsole( Messages.CANNOT_EXECUTE_REQUEST );
      throw new OidcException( "Cannot execute request (http protocol error)", e );
    } catch( IOException e ) {
      writeErrorToConsole( Messages.CONNECTION_REFUSED );
      throw new OidcException( e );
    } finally {
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  /**
   * Fails before any network call when there is no response or its refresh token is no longer
   * valid. On success nothing is returned; the passed object itself holds the new tokens.
   */
  public void refreshToken( AccessTokenResponse accessTokenResponse, String clientSecret, KeyStore keyStore,
                            String keyStorePassword, String keyStoreAlias ) throws OidcException {
    if( accessTokenResponse == null || !accessTokenResponse.isRefreshTokenValid() ) {
      writeErrorToConsole( Messages.REFRESH_TOKEN_EXPIRED );
      throw new OidcException( "Refresh token expired" );
    }
    HttpPost request = new HttpPost( _tokenEndpoint );
    // The grant type literal equals HTTP_KEY_REFRESH_TOKEN, so the form carries refresh_token both
    // as grant type and as field name.
    List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>( Arrays.asList( new BasicNameValuePair[] {
        new BasicNameValuePair( HTTP_REQUEST_KEY_GRANT_TYPE, "refresh_token" ),
        new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ),
        new BasicNameValuePair( HTTP_KEY_REFRESH_TOKEN, accessTokenResponse.getRefreshToken() ) } ) );
    if( clientSecret != null ) {
      parameters.add( new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_SECRET, clientSecret ) );
    }

    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    try {
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      // A null key store selects the system client; otherwise the key-store client is built.
      client = getRefreshClient( keyStore, keyStorePassword, keyStoreAlias );
      response = client.execute( request );
      String responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
      checkResponse( responsePayload, response.getStatusLine().getStatusCode() );
      // Passing the existing response makes the parser update that object instead of building a
      // new one.
      createOrUpdateAccessTokenResponse( responsePayload, accessTokenResponse );
    } catch( UnsupportedEncodingException e ) {
      writeErrorToConsole( Messages.CANNOT_ENCODE_PARAMETERS );
      throw new OidcException( "Cannot encode parameters", e );
    } catch( ClientProtocolException e ) {
      writeErrorToConsole( Messages.CANNOT_EXECUTE_REQUEST );
      throw new OidcException( "Cannot execute request (http protocol error)", e );
    } catch( ConnectTimeoutException e ) {
      writeErrorToConsole( Messages.CONNECTION_TIMEOUT );
      throw new OidcException( "Connection timeout", e );
    } catch( IOException e ) {
      writeErrorToConsole( Messages.CONNECTION_REFUSED );
      throw new OidcException( e );
    } finally {
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  /**
   * With no secret and no key store, the refresh goes through the system client and sends no
   * client_secret.
   */
  public void refreshToken( AccessTokenResponse accessTokenResponse ) throws OidcException {
    refreshToken( accessTokenResponse, null, null, null, null );
  }

  /**
   * Password and alias are ignored when keyStore is null.
   */
  private CloseableHttpClient getRefreshClient( KeyStore keyStore, String password, String keyStoreAlias )
    throws OidcException {
    CloseableHttpClient client;
    if( keyStore != null ) {
      client = createHttpClient( keyStore, password, keyStoreAlias );
    } else {
      client = createTrustAllHttpClient();
    }
    return client;
  }

  /**
   * Status mapping: 400 is read as a JSON body with error_description, 404 and 500 or more get
   * their own messages, and any other code from 401 gets a generic one. A 400 body that is not
   * JSON or lacks the key makes JSONObject throw an unchecked JSONException, which escapes the
   * IOException handlers of the callers.
   */
  private void checkResponse( String responsePayload, int statusCode ) throws OidcException {
    if( statusCode == 400 ) {
      JSONObject jsonResponse = new JSONObject( responsePayload );
      String errorMessage = jsonResponse.getString( HTTP_RESPONSE_KEY_ERROR_DESCRIPTION );

      // Only the first two descriptions are compared ignoring case; the rest must match exactly.
      if( UString.equalsIgnoreCase( errorMessage, "INVALID_CREDENTIALS: Invalid client credentials" ) ) {
        writeErrorToConsole( Messages.INVALID_CREDENTIALS );
        throw new OidcInvalidCredentialsException( Messages.OIDC_INVALID_CREDENTIALS_MESSAGE );
      }
      if( UString.equalsIgnoreCase( errorMessage, "Invalid client secret" ) ) {
        writeErrorToConsole( Messages.INVALID_SECRET );
        throw new OidcInvalidCredentialsException( Messages.OIDC_INVALID_CLIENT_SECRET_MESSAGE );
      }
      if( UString.equals( errorMessage, "Session not active" ) ) {
        writeErrorToConsole( Messages.SESSION_NOT_ACTIVE );
        throw new OidcSessionNotActiveException( errorMessage );
      }
      if( UString.equals( errorMessage, "Refresh token expired" ) ) {
        writeErrorToConsole( Messages.REFRESH_TOKEN_EXPIRED );
        throw new OidcException( errorMessage );
      }
      if( UString.equals( errorMessage, "Invalid refresh token" ) ) {
        writeErrorToConsole( Messages.INVALID_REFRESH_TOKEN );
        throw new OidcException( errorMessage );
      }
      if( UString.equals( errorMessage, "Client secret not provided in request" ) ) {
        // Written straight through OidcUtil rather than writeErrorToConsole, so this message
        // carries no endpoint prefix.
        OidcUtil.writeOnConsole( _console, Messages.OIDC_NO_CLIENT_SECRET_MESSAGE, MessageSeverity.HIGH );
        throw new OidcInvalidCredentialsException( Messages.OIDC_NO_CLIENT_SECRET_MESSAGE );
      } else {
        writeErrorToConsole( Messages.UNAUTHORIZED );
        throw new OidcException( "Unauthorized" );
      }
    }
    if( statusCode == 404 ) {
      writeErrorToConsole( Messages.NOT_FOUND );
      throw new OidcException( "404 not found" );
    }
    // Checked before the 401 test so server errors keep their own message: 503 reports a server
    // error, while 403 reaches the branch below with 403 in the text.
    if( statusCode >= 500 ) {
      writeErrorToConsole( Messages.SERVER_ERROR );
      throw new OidcException( "Server error with " + statusCode + " status code" );
    }
    if( statusCode >= 401 ) {
      writeErrorToConsole( NLS.getFormatted( Messages.OTHER_HTTP_ERROR, statusCode ) );
      throw new OidcException( "Server responded with " + statusCode + " status code" );
    }
  }

  /**
   * Reads the four required fields and rejects blank tokens or zero lifetimes. The expires_in and
   * refresh_expires_in numbers are passed on unchanged as the expire values, for example 300 stays
   * 300.
   */
  private AccessTokenResponse createOrUpdateAccessTokenResponse( String jsonResponse,
                                                                 AccessTokenResponse accessTokenResponse )
    throws OidcException {
    // The JSON reads either set these or throw, so the check below catches a reply that parses but
    // has blank token strings or a lifetime of 0.
    String accessToken = null;
    String refreshToken = null;
    long accessTokenExpireDate = 0L;
    long refreshTokenExpireDate = 0L;

    try {
      JSONObject responseObj = new JSONObject( jsonResponse );
      accessToken = responseObj.getString( HTTP_RESPONSE_KEY_ACCESS_TOKEN );
      refreshToken = responseObj.getString( HTTP_KEY_REFRESH_TOKEN );
      accessTokenExpireDate = responseObj.getLong( HTTP_RESPONSE_KEY_ACCESS_TOKEN_EXPIRES_IN );
      refreshTokenExpireDate = responseObj.getLong( HTTP_KEY_REFRESH_TOKEN_EXPIRES_IN );
    } catch( JSONException e ) {
      // the payload may hold tokens, so it is not logged
      Logger.getLogger().debug( "Cannot parse json response" );
      // Rethrown unwrapped, so callers receive the unchecked JSONException rather than an
      // OidcException.
      throw e;
    }
    if( UString.isEmptyTrimmed( accessToken ) || UString.isEmptyTrimmed( refreshToken ) ||
        accessTokenExpireDate == 0L || refreshTokenExpireDate == 0L ) {
      writeErrorToConsole( Messages.INVALID_RESPONSE );
      throw new OidcException( "Cannot retrieve access token" );
    }
    // The refresh path logs only at debug level and writes nothing to the console.
    if( accessTokenResponse != null ) {
      Logger.getLogger().debug( "OIDC token refreshed from " + _tokenEndpoint );
      return updateAccessTokenResponse( accessTokenResponse, accessToken, refreshToken, accessTokenExpireDate,
                                        refreshTokenExpireDate );
    }

    // The user name decoded from the access token is used for the console message and the info log
    // only.
    String userName = OidcUtil.decodeUserNameFromAccessToken( accessToken );
    OidcUtil.writeOnConsole( _console, NLS.getFormatted( Messages.OIDC_TOKEN_OBTAINED, userName, _tokenEndpoint ) );
    Logger.getLogger().info( "OIDC token obtained for user: " + userName + " from: " + _tokenEndpoint );
    AccessTokenResponse response = new AccessTokenResponse( accessToken, refreshToken, accessTokenExpireDate,
                                                            refreshTokenExpireDate, "" );
    // A newly obtained token is saved right away, with the context that may be null.
    TokenDataKeeper.saveTokenData( _context, response );
    return response;
  }

  /**
   * Protected so it can be overridden; the endpoint is passed on together with the key-store
   * arguments.
   */
  protected CloseableHttpClient createHttpClient( KeyStore keyStore, String keyStorePassword, String keyStoreAlias )
    throws OidcException {
    return HttpClientFactory.createHttpClient( keyStore, keyStorePassword, keyStoreAlias, _tokenEndpoint );
  }

  /**
   * HttpClients.createSystem builds a client that takes its proxy and SSL settings from JVM system
   * properties.
   */
  protected CloseableHttpClient createTrustAllHttpClient() throws OidcException {
    return HttpClients.createSystem();
  }

  /**
   * Changes the given object in place, saves it, and returns that same instance.
   */
  protected AccessTokenResponse updateAccessTokenResponse( AccessTokenResponse accessTokenResponse,
                                                           String accessToken, String refreshToken,
                                                           long accessTokenExpireDate, long refreshTokenExpireDate ) {
    accessTokenResponse.setAccessToken( accessToken );
    accessTokenResponse.setRefreshToken( refreshToken );
    accessTokenResponse.setAccessTokenExpireDate( accessTokenExpireDate );
    accessTokenResponse.setRefreshTokenExpireDate( refreshTokenExpireDate );
    TokenDataKeeper.saveTokenData( _context, accessTokenResponse );
    return accessTokenResponse;
  }

  /**
   * Ends a server session by posting the client id, refresh token and optional secret to
   * logoutEndpoint. It returns without any request when there is no response or no refresh token,
   * and it writes nothing to the console.
   */
  protected void logout( String logoutEndpoint, AccessTokenResponse accessTokenResponse, String clientSecret )
    throws OidcException {
    if( accessTokenResponse == null || accessTokenResponse.getRefreshToken() == null ) {
      return;
    }

    CloseableHttpResponse response = null;
    CloseableHttpClient client = null;
    try {
      HttpPost request = new HttpPost( logoutEndpoint );
      List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>( Arrays.asList(
          new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_ID, _clientId ),
          new BasicNameValuePair( HTTP_KEY_REFRESH_TOKEN, accessTokenResponse.getRefreshToken() ) ) );

      if( clientSecret != null ) {
        parameters.add( new BasicNameValuePair( HTTP_REQUEST_KEY_CLIENT_SECRET, clientSecret ) );
      }

      client = createTrustAllHttpClient();
      request.setEntity( new UrlEncodedFormEntity( parameters ) );
      response = client.execute( request );
      final StatusLine statusLine = response.getStatusLine();

      // Any code of 300 or more counts as failure, so a 302 redirect fails while 200 or 204
      // succeed.
      if( statusLine == null || statusLine.getStatusCode() >= 300 ) {
        int statusCode = statusLine.getStatusCode();
        throw new OidcException( "Server responded with " + statusCode + " status code" );
      }
      Logger.getLogger().debug( "Deleted OIDC session from the server" );
    } catch( Throwable e ) {
      throw new OidcException( e );
    } finally {
      IOUtils.close( response );
      IOUtils.close( client );
    }
  }

  /**
   * Formats OIDC_ERROR_MESSAGE with the token endpoint and the given detail and writes it at HIGH
   * severity.
   */
  private void writeErrorToConsole( String errorMessage ) {
    OidcUtil.writeOnConsole( _console, NLS.getFormatted( Messages.OIDC_ERROR_MESSAGE, _tokenEndpoint, errorMessage ),
                             MessageSeverity.HIGH );
  }


}
