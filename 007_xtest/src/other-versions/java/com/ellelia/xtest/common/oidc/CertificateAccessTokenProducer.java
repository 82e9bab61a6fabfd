/*
 * Supplies the token producer with an HTTP client that authenticates by TLS client certificate
 * when a key store is given. It also adds password-grant form fields to the base create-token
 * request. The key store, password and alias set in the constructor are read only when
 * createHttpClient runs.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.IConsole;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This producer is backed by a certificate with which the calls to the create token endpoint are performed. This producer utilizes the password grant type, the client
 * certificate instead of client secret is used to authenticate and authorize the client.
 */
public class CertificateAccessTokenProducer extends AbstractAccessTokenProducer {

  /**
   * Holds the client certificate; when null, createHttpClient falls back to the base class client.
   */
  private KeyStore _keyStore;
  private String   _keyStorePassword;
  /**
   * Alias of the key entry to present; a null or blank alias leaves the choice to the default key
   * manager in HttpClientFactory.
   */
  private String   _keyStoreAlias;

  private static final String HTTP_REQUEST_PASSWORD     = "password";
  private static final String HTTP_REQUEST_KEY_USERNAME = "username";

  public CertificateAccessTokenProducer( String tokenEndpoint,
                                         String logoutEndpoint,
                                         IConsole console,
                                         String client_id,
                                         String client_secret,
                                         List<String> scopes,
                                         KeyStore keyStore,
                                         String keyStorePassword,
                                         String keyStoreAlias,
                                         AbstractOidcLogEventListener consoleEventListener ) {
    super( tokenEndpoint, logoutEndpoint, console, client_id, client_secret, scopes, consoleEventListener );
    _keyStore = keyStore;
    _keyStorePassword = keyStorePassword;
    _keyStoreAlias = keyStoreAlias;
  }

  @Override
  protected CloseableHttpClient createHttpClient( String uri ) {
    if( _keyStore != null ) {
      // Builds a TLS client whose key manager offers this key store's certificate, with the same
      // proxy and timeout handling as the other OIDC clients.
      return HttpClientFactory.createHttpClient( _keyStore, _keyStorePassword, _keyStoreAlias, uri );
    }
    else {
      return super.createHttpClient( uri );
    }
  }

  @Override
  protected List<BasicNameValuePair> getCreateTokenRequestParameters() {
    // Appends to the list returned by the base class, so that list must be modifiable. The grant
    // type is password, and username and password are sent as empty values.
    List<BasicNameValuePair> list = super.getCreateTokenRequestParameters();
    list.addAll( Arrays.asList( new BasicNameValuePair( "grant_type", "password" ),
                                new BasicNameValuePair( HTTP_REQUEST_KEY_USERNAME, "" ),
                                new BasicNameValuePair( HTTP_REQUEST_PASSWORD, "" ) ));
    return list;
  }
}
