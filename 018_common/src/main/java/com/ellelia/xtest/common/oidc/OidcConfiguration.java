/*
 * Fetches an OpenID Connect discovery document and answers endpoint lookups from it.
 * createFromIssuer appends the well-known suffix to the issuer URI, sends one GET through a client
 * from HttpClientFactory, rejects status 400 and above in checkResponse, and parses the body into
 * a JSONObject. Each failure writes a formatted OIDC_CONFIG_ERROR_MESSAGE to the handler's console
 * before throwing. The endpoint getters read keys named in IOidcConstants, so they need a
 * successful fetch first.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class OidcConfiguration {

  /**
   * Parsed discovery document. It stays null until createFromIssuer succeeds, so every endpoint
   * getter depends on that call having completed.
   */
  private JSONObject _configurationJson;

  /**
   * Last response from executeRequest. It is kept after createFromIssuer hands it to IOUtils.close
   * in the finally block, and getResponse exposes it.
   */
  private CloseableHttpResponse _response;

  private URI _issuerUri;

  private final IConsoleHandler _consoleHandler;

  /**
   * Fetches during construction, so if this constructor returns normally the instance already
   * holds parsed JSON. Any fetch failure surfaces as an exception from the constructor.
   */
  protected OidcConfiguration( URI issuerUri, IConsoleHandler consoleHandler ) throws OidcException{
    _issuerUri = issuerUri;
    _consoleHandler = consoleHandler;
    createFromIssuer();
  }

  /**
   * Leaves the issuer and the JSON null. setIssuerUri and then createFromIssuer must run before
   * any getter, or dereferencing the null field throws NullPointerException.
   */
  protected OidcConfiguration( IConsoleHandler consoleHandler ){
    _consoleHandler = consoleHandler;
  }

  protected void createFromIssuer() throws OidcException{
    // The suffix is appended verbatim, so an issuer whose ASCII form ends in a slash produces a
    // double slash before the well-known path.
    String configurationUri = _issuerUri.toASCIIString() + IOidcConstants.OIDC_CONFIGURATION_URI;
    CloseableHttpClient client = null;
    try{
      client = createClient( configurationUri );

      _response = executeRequest( client, configurationUri );

      // The status is checked before the body is read, so an error page is never parsed as JSON.
      checkResponse( _response, configurationUri );
      String responsePayload = EntityUtils.toString( _response.getEntity(), "UTF-8" );

      JSONObject configurationJson = new JSONObject( responsePayload );
      // Assigned only after parsing succeeds, so a failed repeat fetch leaves any earlier document
      // in place.
      _configurationJson = configurationJson;
    } catch( ClientProtocolException e ){
      // ClientProtocolException and ConnectTimeoutException are both IOException subclasses in
      // HttpClient. They must be caught before the general IOException clause to get their own
      // console reason.
      OidcUtil.writeOnConsole( _consoleHandler.getConsole(),
          NLS.getFormatted( Messages.OIDC_CONFIG_ERROR_MESSAGE, _issuerUri, Messages.CANNOT_EXECUTE_REQUEST ) );
      throw new OidcException( "Cannot execute request (http protocol error)", e );
    } catch( ConnectTimeoutException e ){
      OidcUtil.writeOnConsole( _consoleHandler.getConsole(),
          NLS.getFormatted( Messages.OIDC_CONFIG_ERROR_MESSAGE, _issuerUri, Messages.CONNECTION_TIMEOUT ) );
      // Timeouts raise OidcTimeoutException carrying the localized timeout text rather than a
      // fixed English message.
      throw new OidcTimeoutException( Messages.OIDC_TIMEOUT_DURING_CONNECTION_TO_SERVER, e );
    } catch( IOException e ){
      OidcUtil.writeOnConsole( _consoleHandler.getConsole(),
          NLS.getFormatted( Messages.OIDC_CONFIG_ERROR_MESSAGE, _issuerUri, Messages.CONNECTION_REFUSED ) );
      // Any other I/O failure is reported on the console as a refused connection, whatever its
      // actual cause.
      throw new OidcException( e );
    } finally {
      // Runs on success and on every failure path, including exceptions from checkResponse and
      // JSON parsing. Either value may still be null here if client creation or request execution
      // failed.
      IOUtils.close( client );
      IOUtils.close( _response );
    }
  }

  /**
   * Protected hook that lets a subclass supply its own client. The default builds one through
   * HttpClientFactory for the given URI.
   */
  protected CloseableHttpClient createClient( String configurationUri ){
    return HttpClientFactory.createTrustAllClient( configurationUri );
  }

  /**
   * Sends a plain GET with no extra headers or body. It is protected so a subclass can replace the
   * transport.
   */
  protected CloseableHttpResponse executeRequest( CloseableHttpClient client, String uri ) throws IOException{
    return client.execute( new HttpGet( uri ) );
  }

  /**
   * Lets 1xx to 3xx through untouched and throws for 400 and above. Both branches log the
   * configuration URI, not the issuer, with SERVER_ERROR as the reason. For example, 503 gives
   * "Server error with 503 status code", while 404 gives the cannot-retrieve message.
   */
  private void checkResponse( CloseableHttpResponse response, String uri ) throws OidcException{
    int httpResponeStatusCode = response.getStatusLine().getStatusCode();
    if( httpResponeStatusCode >= IOidcConstants.HTTP_INTERNAL_SERVER_ERROR_STATUS_CODE ){
      OidcUtil.writeOnConsole( _consoleHandler.getConsole(),
          NLS.getFormatted( Messages.OIDC_CONFIG_ERROR_MESSAGE, uri, Messages.SERVER_ERROR ) );
      throw new OidcException( new StringBuilder( "Server error with " ).append( httpResponeStatusCode )
          .append( " status code" ).toString() );
    } else if( httpResponeStatusCode >= IOidcConstants.HTTP_BAD_REQUEST_STATUS_CODE ){
      // Statuses from 400 to 499, such as 401 or 404, reach this branch because 500 and above were
      // taken by the first test.
      OidcUtil.writeOnConsole( _consoleHandler.getConsole(),
          NLS.getFormatted( Messages.OIDC_CONFIG_ERROR_MESSAGE, uri, Messages.SERVER_ERROR ) );
      throw new OidcException( "Cannot retrieve configuration from the OpenID Connect server: " + uri );
    }
  }

  public String getAuthorizationEndpoint(){
    return _configurationJson.getString( IOidcConstants.OIDC_AUTHORIZATION_ENDPOINT );
  }

  public String getTokenEndpoint(){
    return _configurationJson.getString( IOidcConstants.OIDC_TOKEN_ENDPOINT );
  }

  /**
   * Checks for the key before reading it, so a server without device authorization support yields
   * OidcException.
   */
  public String getDeviceCodeEndpoint() throws OidcException{
    if( _configurationJson.has( IOidcConstants.OIDC_DEVICE_CODE_ENDPOINT ) ){
      return _configurationJson.getString( IOidcConstants.OIDC_DEVICE_CODE_ENDPOINT );
    }
    throw new OidcException( "OpenID Connect server does not support DeviceCode authentication" );
  }

  /**
   * Only replaces the stored URI. No fetch happens until createFromIssuer is called.
   */
  protected void setIssuerUri( URI issuerUri ){
    _issuerUri = issuerUri;
  }

  protected CloseableHttpResponse getResponse(){
    return _response;
  }

  /**
   * Returns null when the discovery document lacks the end-session key, so callers must handle
   * logout being unavailable.
   */
  public String getLogoutEndpoint(){
    if( _configurationJson.has( IOidcConstants.OIDC_LOGOUT_ENDPOINT ) ){
      return _configurationJson.getString( IOidcConstants.OIDC_LOGOUT_ENDPOINT );
    } else {
      return null;
    }
  }

}
