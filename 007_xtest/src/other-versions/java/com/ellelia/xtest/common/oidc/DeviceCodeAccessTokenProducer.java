/*
 * Runs the OAuth device authorization flow on top of the base token producer. The base
 * create-token request goes to the device code endpoint, and the overridden response handler reads
 * the device code, user code and verification link from the reply. It reports them through the
 * console listener, then polls the token endpoint at the server's interval until the user logs in,
 * the code expires or an error ends it. The resulting token JSON is handed back to the base class
 * parser, and device-flow error codes are mapped to console messages in handleBadRequestError.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * This producer requests the access token by using the device authorization grant.
 * <p>
 * After creating token credentials user one time code is display at a console and the user is 
 * asked to open a browser using given URL link and to type provided code. After successful user 
 * login if the tool requests access token ({@link #createAccessToken()}) the token in backed  
 * to the tool.
 */
public class DeviceCodeAccessTokenProducer extends AbstractAccessTokenProducer {

  /**
   * Target of the first create-token request only; the later polling goes to
   * getTokenRefreshEndpoint instead.
   */
  private String _deviceCodeEndpoint;

  private static final String HTTP_KEY_DEVICE_CODE                = "device_code";
  private static final String HTTP_RESPONSE_KEY_EXPIRES_IN        = "expires_in";
  private static final String HTTP_RESPONSE_KEY_INTERVAL          = "interval";
  private static final String HTTP_RESPONSE_KEY_USER_CODE         = "user_code";
  private static final String HTTP_RESPONSE_KEY_VERIFICATION_URL  = "verification_url";
  private static final String HTTP_RESPONSE_KEY_VERIFICATION_URI  = "verification_uri";
  private static final String HTTP_RESPONSE_KEY_VERIFICATION_URI_COMPLETE = "verification_uri_complete";

  /**
   * Grant type sent with every polling request, paired with the device code from the first
   * response.
   */
  private static final String HTTP_REQUEST_KEY_GRANT_TYPE_DEVICE_CODE =
    "urn:ietf:params:oauth:grant-type:device_code";

  /**
   * Error value meaning the user has not finished logging in; checkResponse treats it as a signal
   * to keep polling.
   */
  private static final String AUTHORIZATION_PENDING = "authorization_pending";
  private static final String AUTHORIZATION_DECLINED = "authorization_declined";
  private static final String AUTHORIZATION_INVALID_DEVICE_CODE = "bad_verification_code";
  private static final String AUTHORIZATION_TOKEN_EXPIRED = "expired_token";

  public DeviceCodeAccessTokenProducer( String tokenEndpoint,
                                        String logoutEndpoint,
                                        String deviceCodeEndpoint,
                                        IConsole console,
                                        String clientId,
                                        String clientSecret,
                                        List<String> scopes,
                                        File tokenStorageFile,
                                        AbstractOidcLogEventListener consoleEventListener ) {
    super( tokenEndpoint, logoutEndpoint, console, clientId, clientSecret, scopes, consoleEventListener );
    _deviceCodeEndpoint = deviceCodeEndpoint;
    // Stores the token storage location in the inherited field, because the base constructor call
    // does not receive it.
    _tokenStorageFile = tokenStorageFile;
  }

  /**
   * Use the device code endpoint
   */
  @Override
  protected String getCreateTokenEndpoint() {
    return _deviceCodeEndpoint;
  }

  /**
   * For the device code flow the token response parsing is taking place in 2 steps. First after requesting the device code user is asked to
   * enter request the code on the dedicated website.After successful login the access token will be issued.
   */
  @Override
  protected AccessTokenResponse createOrUpdateAccessTokenResponse( String jsonResponse, AccessTokenResponse accessTokenResponse, String endpoint, String refreshToken )
      throws OidcException {
    // The same override handles both the device code reply and any reply that already carries an
    // access token, so a token reply goes straight to the base parser without polling.
    JSONObject responseObj = new JSONObject( jsonResponse );
    if( responseObj.has( "access_token" ) ) {
      return super.createOrUpdateAccessTokenResponse( jsonResponse, accessTokenResponse, endpoint, refreshToken );
    }
    String deviceCode;
    long expires_in;
    long interval;
    try {
      // A missing device_code, expires_in, interval or user_code raises JSONException, which is
      // logged and rethrown below.
      deviceCode = responseObj.getString( HTTP_KEY_DEVICE_CODE );
      expires_in = responseObj.getLong( HTTP_RESPONSE_KEY_EXPIRES_IN );
      interval = responseObj.getLong( HTTP_RESPONSE_KEY_INTERVAL );
      JSONException ex = null;
      String verification_link = null;
      String verification_link_complete = null;
      // Either 'verification_uri' or 'verification_url' may be returned; the latter is preferred when present
      try {
        verification_link = responseObj.getString( HTTP_RESPONSE_KEY_VERIFICATION_URI );
      } catch( JSONException e ) {
        ex = e;
      }
      if( responseObj.has( HTTP_RESPONSE_KEY_VERIFICATION_URL ) ) {
        verification_link = responseObj.getString( HTTP_RESPONSE_KEY_VERIFICATION_URL );
      }
      else if( ex != null ) {
        // Rethrows the verification_uri lookup failure only when verification_url is absent too,
        // so one of the two keys is required.
        throw ex;
      }
      // The complete link is optional; it stays null when absent and is passed to the listener as
      // is.
      if( responseObj.has( HTTP_RESPONSE_KEY_VERIFICATION_URI_COMPLETE )) {
        verification_link_complete = responseObj.getString( HTTP_RESPONSE_KEY_VERIFICATION_URI_COMPLETE );
      }
      String user_code = responseObj.getString( HTTP_RESPONSE_KEY_USER_CODE );
      Logger.getLogger().debug( "Verification URI: " + verification_link + "; User code: " + user_code + "; Expires in: "
          + expires_in + "; Interval: " + interval + "; complete URI: " + verification_link_complete );
      if( _consoleEventListener != null ) {
        _consoleEventListener.logDeviceCodeLoginRequest( verification_link, user_code, verification_link_complete );
      }
    }
    catch( JSONException e ) {
      Logger.getLogger().debug( "Cannot parse json response.", e );
      throw e;
    }
    // Server values are in seconds and are converted to milliseconds. For example, interval 5 and
    // expires_in 600 give a 5000 ms wait between polls and a 600000 ms deadline. The polled JSON
    // is parsed by the base class as coming from the token refresh endpoint.
    return super.createOrUpdateAccessTokenResponse( waitForDeviceCodeUserLogin( interval * 1000,
                                                                                expires_in * 1000,
                                                                                deviceCode ),
                                                    accessTokenResponse,
                                                    getTokenRefreshEndpoint(),
                                                    refreshToken );
  }

  /**
   * Sends the same POST request and form body on every round and sleeps before each attempt, so
   * the first check comes one interval after the code is shown. With interval 5000 and expire
   * 600000 that is at most about 120 attempts. A 200 body is returned as the token JSON; any other
   * status goes through checkResponse, which returns for a pending login so the loop continues.
   */
  private String waitForDeviceCodeUserLogin( long interval, long expire, String deviceCode ) throws OidcException {
    long expirationDate = System.currentTimeMillis() + expire;
    String tokenRefreshEndpoint = getTokenRefreshEndpoint();
    HttpPost request = new HttpPost( tokenRefreshEndpoint );
    List<BasicNameValuePair> parameters = getDeviceCodeTokenRequestParameters( deviceCode );
    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    // The catch blocks below set this before throwing, so the outer catch can write a matching
    // console message.
    String consoleMessage = null;
    try {
      try {
        request.setEntity( new UrlEncodedFormEntity( parameters ) );
        client = getDeviceCodeCheckHttpClient( tokenRefreshEndpoint );
        // Poll the token endpoint until the user completes the login or the device code expires
        int statusCode = 0;
        String responsePayload;
        while( System.currentTimeMillis() < expirationDate ) {
          try {
            // Waiting before the request also keeps to the server's minimum interval between
            // polls.
            Thread.sleep( interval );
          }
          catch( InterruptedException e ) {
            // An interrupted wait ends the login and is reported as unauthorized.
            writeErrorToConsole( Messages.UNAUTHORIZED, tokenRefreshEndpoint );
            throw new OidcException( "Unauthorized", e );
          }
          response = client.execute( request );
          responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
          statusCode = response.getStatusLine().getStatusCode();
          // Only status 200 counts as success; the payload is not checked for an access_token at
          // this point.
          if( statusCode == 200 ) {
            return responsePayload;
          }
          checkResponse( responsePayload, statusCode, tokenRefreshEndpoint  );
        }
        // Reached once the deadline passes without a 200 response.
        consoleMessage = Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED;
        throw new OidcDeviceTokenExpiredException( Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED );
      }
      catch( ConnectTimeoutException e ) {
        consoleMessage = Messages.CONNECTION_TIMEOUT;
        throw new OidcException( "Connection timeout", e );
      }
      catch( UnsupportedEncodingException e ) {
        consoleMessage = Messages.CANNOT_ENCODE_PARAMETERS;
        throw new OidcException( "Cannot encode parameters", e );
      }
      catch( ClientProtocolException e ) {
        consoleMessage = Messages.CANNOT_EXECUTE_REQUEST;
        throw new OidcException( "Cannot execute request (http protocol error)", e );
      }
      catch( IOException e ) {
        // Placed after the more specific IOException subclasses above, so it receives the
        // remaining I/O failures, such as a refused connection.
        consoleMessage = Messages.CONNECTION_REFUSED;
        throw new OidcException( e );
      }
      finally {
        // Closes the last response and the client on every exit, whether successful or failing.
        IOUtils.close( response );
        IOUtils.close( client );
      }
    }
    catch( OidcException e ) {
      // Writes the message chosen by the inner catch, then rethrows the same exception.
      writeErrorToConsole( consoleMessage, tokenRefreshEndpoint );
      throw e;
    }
  }

  /**
   * For the device code token polling use http client.
   */
  protected CloseableHttpClient getDeviceCodeCheckHttpClient( String tokenRefreshEndpoint ) throws OidcException {
    // Subclasses can override this to poll with a differently configured client; by default
    // polling uses the same createHttpClient as the create-token call.
    return createHttpClient( tokenRefreshEndpoint );
  }
  
  @Override
  protected void checkResponse( String responsePayload, int statusCode, String endpoint ) throws OidcException {
    // A status of 400 or 428 whose error field is authorization_pending means the user is still
    // logging in. The body is parsed only for those two codes, and a payload without a string
    // error field raises JSONException.
    if( ( statusCode == 400 || statusCode == 428 )
        && AUTHORIZATION_PENDING.equals( new JSONObject( responsePayload ).getString( "error" ) ) ) {
      return;
    }
    // OK code or other error
    super.checkResponse( responsePayload, statusCode, endpoint );
  }

  @Override
  protected void handleBadRequestError( String error, String endpoint ) throws OidcException {
    // Each known device-flow error writes its own console message before throwing; unknown codes
    // fall through to the base handling.
    if( AUTHORIZATION_DECLINED.equals( error ) ) {
      writeErrorToConsole( Messages.OIDC_AUTHORIZATION_DECLINED, endpoint );
      throw new OidcException( Messages.OIDC_AUTHORIZATION_DECLINED );
    }
    else if( AUTHORIZATION_INVALID_DEVICE_CODE.equals( error ) ) {
      writeErrorToConsole( Messages.OIDC_AUTHORIZATION_INVALID_DEVICE_CODE, endpoint );
      throw new OidcException( Messages.OIDC_AUTHORIZATION_INVALID_DEVICE_CODE );
    }
    else if( AUTHORIZATION_TOKEN_EXPIRED.equals( error ) ) {
      writeErrorToConsole( Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED, endpoint );
      // Here the expiry exception is wrapped as the cause of an OidcException. The deadline path
      // in waitForDeviceCodeUserLogin instead throws OidcDeviceTokenExpiredException directly, so
      // code looking for expiry must check both forms.
      throw new OidcException( new OidcDeviceTokenExpiredException( Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED ) );
    }
    else {
      super.handleBadRequestError( error, endpoint );
    }
  }

  private List<BasicNameValuePair> getDeviceCodeTokenRequestParameters( String deviceCode ) {
    // Copied into an ArrayList because Arrays.asList is fixed-size and addClientSecretProperty is
    // given this list to extend.
    final List<BasicNameValuePair> parameters = new ArrayList<>( Arrays.asList( new BasicNameValuePair( "grant_type",
                                                                                                        HTTP_REQUEST_KEY_GRANT_TYPE_DEVICE_CODE ),
                                                                                new BasicNameValuePair( "client_id", _clientId ),
                                                                                new BasicNameValuePair( HTTP_KEY_DEVICE_CODE, deviceCode ) ) );
    addClientSecretProperty( parameters );
    return parameters;
  }
}
