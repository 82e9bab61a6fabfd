/*
 * Runs the device authorization flow on top of the shared token producer, sending the token
 * creation request to the device code endpoint. A reply that holds no access_token is read as a
 * device code grant: its verification link and user code are logged and handed to the optional
 * console listener. The token refresh endpoint is then polled with the device code at the granted
 * interval until it answers 200 or the grant's lifetime runs out. Pending replies are ignored
 * while polling, while declined, invalid-code and expired-code errors write a console message and
 * throw OidcException. The successful polling payload goes back through the base class to build
 * the token response.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsoleHandler;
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
 * Produces oidc access tokens with the device code type and does the access token refreshing.
 *
 */
public class DeviceCodeAccessTokenProducer extends AbstractAccessTokenProducer
{

  /**
   * Device code endpoint, returned in place of the token endpoint for the creation request.
   */
  private String _deviceCodeEndpoint;

  private static final String HTTP_KEY_DEVICE_CODE = "device_code";
  private static final String HTTP_RESPONSE_KEY_EXPIRES_IN = "expires_in";
  private static final String HTTP_RESPONSE_KEY_INTERVAL = "interval";
  private static final String HTTP_RESPONSE_KEY_USER_CODE = "user_code";
  /**
   * Both spellings of the verification link key are accepted when the grant is parsed below, and
   * the url form wins when both are present.
   */
  private static final String HTTP_RESPONSE_KEY_VERIFICATION_URL = "verification_url";
  private static final String HTTP_RESPONSE_KEY_VERIFICATION_URI = "verification_uri";
  private static final String HTTP_RESPONSE_KEY_VERIFICATION_URI_COMPLETE = "verification_uri_complete";
  private static final String HTTP_REQUEST_KEY_GRANT_TYPE_DEVICE_CODE = "urn:ietf:params:oauth:grant-type:device_code";
  /**
   * Values of the error field in polling replies: pending means keep polling, while the other
   * three end the flow with an OidcException.
   */
  private static final String AUTHORIZATION_PENDING = "authorization_pending";
  private static final String AUTHORIZATION_DECLINED = "authorization_declined";
  private static final String AUTHORIZATION_INVALID_DEVICE_CODE = "bad_verification_code";
  private static final String AUTHORIZATION_TOKEN_EXPIRED = "expired_token";

  /**
   * 
   * @param tokenEndpoint endpoint which creates access tokens
   * @param logoutEndpoint endpoint which removes session information
   * @param deviceCodeEndpoint endpoint which creates device codes
   * @param consoleHandler console from which simple json api can be invoked
   * @param clientId client id used for the calls to oidc endpoints
   * @param clientSecret client secret used for the calls to oidc endpoints
   * @param scopes scopes which tokens will have
   * @param tokenStorageFile file used for persisting the access token responses
   * @param consoleEventListener console event listener. Can be null, in such case, there will be
   *          no console events fired
   */
  public DeviceCodeAccessTokenProducer( String tokenEndpoint, String logoutEndpoint,
                                         String deviceCodeEndpoint, IConsoleHandler consoleHandler,
                                         String clientId, String clientSecret, List<String> scopes,
                                         File tokenStorageFile,
                                         AbstractOidcLogEventListener consoleEventListener )
  {
    super( tokenEndpoint, logoutEndpoint, consoleHandler, clientId, clientSecret, scopes,
           consoleEventListener );
    _deviceCodeEndpoint = deviceCodeEndpoint;
    _tokenStorageFile = tokenStorageFile;
  }

  @Override
  protected String getCreateTokenEndpoint()
  {
    return _deviceCodeEndpoint;
  }

  @Override
  protected AccessTokenResponse createOrUpdateAccessTokenResponse( String jsonResponse,
                                                                   AccessTokenResponse accessTokenResponse,
                                                                   String endpoint,
                                                                   String refreshToken )
    throws OidcException
  {
    JSONObject responseObj = new JSONObject( jsonResponse );
    // A payload that already carries an access token goes straight to the base class, and anything
    // else must parse as a device code grant.
    if( responseObj.has( "access_token" ) ) {
      return super.createOrUpdateAccessTokenResponse( jsonResponse, accessTokenResponse, endpoint,
                                                      refreshToken );
    } else {
      String deviceCode = null;
      long expiresInSeconds = 0;
      long intervalSeconds = 0;
      try {
        deviceCode = responseObj.getString( HTTP_KEY_DEVICE_CODE );
        expiresInSeconds = responseObj.getLong( HTTP_RESPONSE_KEY_EXPIRES_IN );
        intervalSeconds = responseObj.getLong( HTTP_RESPONSE_KEY_INTERVAL );
        String verificationLink = null;
        String verificationLinkComplete = null;
        JSONException jsonException = null;
        // A missing verification_uri is not fatal yet: the exception is kept so that a
        // verification_url field can stand in for it.
        try {
          verificationLink = responseObj.getString( HTTP_RESPONSE_KEY_VERIFICATION_URI );
        } catch( JSONException exception ) {
          jsonException = exception;
        }
        // The saved exception is rethrown only when neither key exists. For example,
        // {verification_uri: b} gives b, while adding verification_url: a gives a.
        if( responseObj.has( HTTP_RESPONSE_KEY_VERIFICATION_URL ) ) {
          verificationLink = responseObj.getString( HTTP_RESPONSE_KEY_VERIFICATION_URL );
        } else if( jsonException != null ) {
          throw jsonException;
        }
        if( responseObj.has( HTTP_RESPONSE_KEY_VERIFICATION_URI_COMPLETE ) ) {
          verificationLinkComplete = responseObj.getString( HTTP_RESPONSE_KEY_VERIFICATION_URI_COMPLETE );
        }
        // user_code is required, so its absence throws JSONException and is logged below.
        String userCode = responseObj.getString( HTTP_RESPONSE_KEY_USER_CODE );
        Logger.getLogger().debug( "Verification URI: " + verificationLink + "; User code: "
          + userCode + "; Expires in: " + expiresInSeconds
          + "; Interval: " + intervalSeconds + "; complete URI: " + verificationLinkComplete );
        // The listener is optional, so a null listener only skips the console event.
        if( _consoleEventListener != null ) {
          _consoleEventListener.logDeviceCodeLoginRequest( verificationLink, userCode, verificationLinkComplete );
        }
      } catch( JSONException e ) {
        Logger.getLogger().debug( "Cannot parse json response.", e );
        throw e;
      }
      // Seconds become milliseconds for the poller, so interval 5 and expires_in 600 give a 5000
      // ms sleep and a 600000 ms deadline. The 200 payload is then parsed by the base class as a
      // token reply from the refresh endpoint.
      return super.createOrUpdateAccessTokenResponse( waitForDeviceCodeUserLogin( intervalSeconds
        * 1000, expiresInSeconds * 1000, deviceCode ), accessTokenResponse, getTokenRefreshEndpoint(),
                                                                   refreshToken );
    }
  }

  /**
   * Returns the raw body of the first 200 reply. A deadline, an interruption, an I/O failure or an
   * error that checkResponse rejects ends it with an exception.
   */
  private String waitForDeviceCodeUserLogin( long interval, long expiresIn, String deviceCode ) throws OidcException
  {
    long expirationDate = System.currentTimeMillis() + expiresIn;
    String tokenRefreshEndpoint = getTokenRefreshEndpoint();
    HttpPost request = new HttpPost( tokenRefreshEndpoint );
    List<BasicNameValuePair> parameters = getDeviceCodeTokenRequestParameters( deviceCode );
    CloseableHttpClient client = null;
    CloseableHttpResponse response = null;
    String consoleMessage = null;
    try {
      try {
        request.setEntity( new UrlEncodedFormEntity( parameters ) );
        client = getDeviceCodeCheckHttpClient( tokenRefreshEndpoint );
        int statusCode = 0;
        // The sleep comes before each request, so the first poll is one interval after the grant.
        // The deadline is checked only before sleeping, so the last poll can land up to one
        // interval past it.
        while( System.currentTimeMillis() < expirationDate ) {
          try {
            Thread.sleep( interval );
          } catch( InterruptedException e ) {
            writeErrorToConsole( Messages.UNAUTHORIZED, tokenRefreshEndpoint );
            throw new OidcException( "Unauthorized", e );
          }
          response = client.execute( request );
          String responsePayload = EntityUtils.toString( response.getEntity(), "UTF-8" );
          statusCode = response.getStatusLine().getStatusCode();
          if( statusCode == 200 ) {
            return responsePayload;
          } else {
            // Any status other than 200 goes to checkResponse, and polling continues only if that
            // returns normally.
            checkResponse( responsePayload, statusCode, tokenRefreshEndpoint );
          }
        }
        // Reached only when the deadline passes without a 200; consoleMessage is set so the
        // console report names the expiry.
        consoleMessage = Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED;
        throw new OidcDeviceTokenExpiredException( Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED );
      } catch( ConnectTimeoutException ex ) {
        consoleMessage = Messages.CONNECTION_TIMEOUT;
        throw new OidcException( "Connection timeout", ex );
      } catch( UnsupportedEncodingException ex ) {
        consoleMessage = Messages.CANNOT_ENCODE_PARAMETERS;
        throw new OidcException( "Cannot encode parameters", ex );
      } catch( ClientProtocolException ex ) {
        consoleMessage = Messages.CANNOT_EXECUTE_REQUEST;
        throw new OidcException( "Cannot execute request (http protocol error)", ex );
      } catch( IOException ex ) {
        consoleMessage = Messages.CONNECTION_REFUSED;
        throw new OidcException( ex );
      } finally {
        IOUtils.close( response );
        IOUtils.close( client );
      }
    } catch( OidcException ex ) {
      writeErrorToConsole( consoleMessage, tokenRefreshEndpoint );
      throw ex;
    }
  }

  /**
   * Overridable hook for the polling client, which defaults to the producer's own client for that
   * endpoint.
   */
  protected CloseableHttpClient getDeviceCodeCheckHttpClient( String tokenRefreshEndpoint ) throws OidcException
  {
    return createHttpClient( tokenRefreshEndpoint );
  }

  @Override
  protected void checkResponse( String responsePayload, int statusCode, String endpoint )
    throws OidcException
  {
    // A 400 or 428 whose error field is authorization_pending counts as not yet authorized; every
    // other case goes to the base check. A 400 or 428 body that is not JSON or lacks error makes
    // the JSONObject calls throw.
    if( ( statusCode == 400 || statusCode == 428 )
      && AUTHORIZATION_PENDING.equals( ( new JSONObject( responsePayload ) ).getString( "error" ) ) )
    {
      // Authorization is pending, we ignore this error code and keep polling until expiration.
    } else {
      super.checkResponse( responsePayload, statusCode, endpoint );
    }
  }

  @Override
  protected void handleBadRequestError( String error, String endpoint ) throws OidcException
  {
    if( AUTHORIZATION_DECLINED.equals( error ) ) {
      writeErrorToConsole( Messages.OIDC_AUTHORIZATION_DECLINED, endpoint );
      throw new OidcException( Messages.OIDC_AUTHORIZATION_DECLINED );
    } else if( AUTHORIZATION_INVALID_DEVICE_CODE.equals( error ) ) {
      writeErrorToConsole( Messages.OIDC_AUTHORIZATION_INVALID_DEVICE_CODE, endpoint );
      throw new OidcException( Messages.OIDC_AUTHORIZATION_INVALID_DEVICE_CODE );
    } else if( AUTHORIZATION_TOKEN_EXPIRED.equals( error ) ) {
      writeErrorToConsole( Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED, endpoint );
      // Unlike the polling deadline, which throws OidcDeviceTokenExpiredException directly, this
      // path wraps it as the cause of an OidcException.
      throw new OidcException( new OidcDeviceTokenExpiredException( Messages.OIDC_AUTHORIZATION_TOKEN_EXPIRED ) );
    } else {
      super.handleBadRequestError( error, endpoint );
    }
  }

  private List<BasicNameValuePair> getDeviceCodeTokenRequestParameters( String deviceCode )
  {
    // The fixed-size list from Arrays.asList is copied into an ArrayList so
    // addClientSecretProperty can add to it.
    List<BasicNameValuePair> tokenParameters = new ArrayList<>( Arrays.asList(
      new BasicNameValuePair( "grant_type", HTTP_REQUEST_KEY_GRANT_TYPE_DEVICE_CODE ),
      new BasicNameValuePair( "client_id", _clientId ),
      new BasicNameValuePair( HTTP_KEY_DEVICE_CODE, deviceCode ) ) );
    addClientSecretProperty( tokenParameters );
    return tokenParameters;
  }

}
