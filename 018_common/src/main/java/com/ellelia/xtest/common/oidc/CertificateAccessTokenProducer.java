package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsoleHandler;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Produces oidc access tokens using a client certificate key store and does the access token refreshing.
 *
 */
public class CertificateAccessTokenProducer extends AbstractAccessTokenProducer {

  private KeyStore _keyStore;
  private String _keyStorePassword;
  private String _keyStoreAlias;

  private final static String HTTP_REQUEST_PASSWORD = "password";
  private final static String HTTP_REQUEST_KEY_USERNAME = "username";

  /**
   * 
   * @param tokenEndpoint endpoint which creates access tokens
   * @param logoutEndpoint endpoint which removes session information
   * @param consoleHandler console from which simple json api can be invoked
   * @param clientId client id used for the calls to oidc endpoints
   * @param clientSecret client secret used for the calls to oidc endpoints
   * @param scopes scopes which tokens will have
   * @param keyStore key store used for the HTTP client connections
   * @param keyStorePassword key store password
   * @param keyStoreAlias key store alias
   * @param consoleEventListener console event listener. Can be null, in such case, there will be
   *          no console events fired
   */
  public CertificateAccessTokenProducer(String tokenEndpoint, String logoutEndpoint,
                                         IConsoleHandler consoleHandler, String clientId,
                                         String clientSecret, List<String> scopes, KeyStore keyStore,
                                         String keyStorePassword, String keyStoreAlias,
                                         AbstractOidcLogEventListener consoleEventListener )
  {
    super( tokenEndpoint, logoutEndpoint, consoleHandler, clientId, clientSecret, scopes,
           consoleEventListener );
    _keyStore = keyStore;
    _keyStorePassword = keyStorePassword;
    _keyStoreAlias = keyStoreAlias;
  }

  @Override
  protected CloseableHttpClient createHttpClient( String uri )
  {
    CloseableHttpClient client = null;
    if( _keyStore != null ) {
      // With a key store present, the client presents client certificates from it; without one,
      // the inherited client is used unchanged.
      client = HttpClientFactory.createHttpClient( _keyStore, _keyStorePassword, _keyStoreAlias,
                                                   uri );
    } else {
      client = super.createHttpClient( uri );
    }
    return client;
  }

  @Override
  protected List<BasicNameValuePair> getCreateTokenRequestParameters()
  {
    // The inherited parameter list must be mutable, because entries are appended to it here.
    List<BasicNameValuePair> tokenParameters = super.getCreateTokenRequestParameters();
    // Password grant with empty username and password; the identity comes from the client
    // certificate presented on the TLS connection, not from these fields.
    tokenParameters.addAll( Arrays.asList( new BasicNameValuePair( "grant_type", "password" ),
                                           new BasicNameValuePair( HTTP_REQUEST_KEY_USERNAME, "" ),
                                           new BasicNameValuePair( HTTP_REQUEST_PASSWORD, "" ) ) );
    return tokenParameters;
  }

}
