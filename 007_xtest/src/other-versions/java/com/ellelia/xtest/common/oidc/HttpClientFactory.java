/*
 * Builds Apache HttpClient instances for the OIDC calls. Each client gets socket and connect
 * timeouts from the global settings, a TLS context that can present a client certificate from a
 * key store, and an optional proxy from the proxy settings service. createHttpClient drives the
 * steps: createKeyManager turns the key store into key managers, wrapForCertAlias pins the client
 * alias when one is given, and getProxySettings resolves the proxy for the target URI. Timeouts
 * are read once when the class loads and are shared by every client it creates.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.ServiceGlobalSettingsUtil;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;

/**
 * Collection of util methods that allow create HttpClient specifically for the OIDC authentication  purpose.
 */
public class HttpClientFactory {
  
  //default timeout (in seconds) is different in application and in command line
  private static final int DEFAULT_CONNECT_TIMEOUT = UApplication.isCommandLineMode() ? 30 : 5;
  /**
   * Both defaults are in seconds and are multiplied by 1000 below. For example, a command-line run
   * whose settings return these defaults gets 30000 ms to connect and 60000 ms to read.
   */
  private static final int DEFAULT_READ_TIMEOUT = UApplication.isCommandLineMode() ? 60 : 20;
  
  //in milliseconds. The maximum period of inactivity while waiting for data from the server.
  private static int _socketTimeoutMillis = ServiceGlobalSettingsUtil.getWSSocketTimeout( DEFAULT_READ_TIMEOUT ) * 1000;
  //in milliseconds. The time we are willing to wait for the connection to the server to be established.
  private static int _connectionTimeoutMillis = ServiceGlobalSettingsUtil.getWSConnectionTimeout( DEFAULT_CONNECT_TIMEOUT ) * 1000;

  private HttpClientFactory() {
    // preventing from creating an instance
  }

  /**
   * Null key store, password and alias make createKeyManager return null, so SSLContext.init falls
   * back to the JSSE default key managers; proxy and timeouts are applied as usual.
   */
  public static CloseableHttpClient createTrustAllClient( String uri ) {
    return createHttpClient( null , null, null, uri );
  }

  public static CloseableHttpClient createHttpClient( KeyStore keyStore, String keyStorePassword, String keyStoreAlias,
                                                      String uri ) {
    HttpClientBuilder builder = HttpClientBuilder.create();
    // Timeouts go into the request config before the try, so they are kept even if the TLS or
    // proxy steps fail.
    RequestConfig.Builder requestConfigBuilder =  RequestConfig.custom()
                                                               .setSocketTimeout( _socketTimeoutMillis )
                                                               .setConnectTimeout( _connectionTimeoutMillis );
    // Any key store or TLS failure below is logged; the client is then built without the custom
    // SSL factory or proxy, whichever steps were not reached.
    try {
      final KeyManager[] keyManager = createKeyManager( keyStore, keyStorePassword, keyStoreAlias );
      final SSLContext sslContext = SSLContext.getInstance( "TLS" );
      // Null trust managers and a null random source select the JSSE defaults; only the key
      // managers are customised.
      sslContext.init( keyManager, null, null );
      SSLConnectionSocketFactory sslConnectionSocketFactory =
          new SSLConnectionSocketFactory( sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier() );
      builder.setSSLSocketFactory( sslConnectionSocketFactory );

      // Add support for proxy
      IProxyInfo proxyInfo = getProxySettings( uri );

      if( proxyInfo != null ) {
        HttpHost proxyHost = new HttpHost( proxyInfo.getHost(), proxyInfo.getPort() );
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner( proxyHost );
        builder.setRoutePlanner( routePlanner );
        if( proxyInfo.isAuthenticated() ) {
          CredentialsProvider credsProvider = new BasicCredentialsProvider();
          // Credentials are scoped to the proxy host and port, so they are offered only to the
          // proxy.
          credsProvider.setCredentials(
            new AuthScope( proxyHost.getHostName(), proxyHost.getPort() ),
            new UsernamePasswordCredentials( proxyInfo.getUsername(), proxyInfo.getPassword() ) );
          builder.setDefaultCredentialsProvider( credsProvider );
        }
        // The proxy is set both on the route planner and in the request config.
        requestConfigBuilder = requestConfigBuilder.setProxy( proxyHost );
      }
    }
    catch( SecurityException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e ) {
      // logged, the client is built with the configuration gathered so far
      Logger.getLogger().warn( "Cannot configure SSL or proxy for the HTTP client: " + e );
    }
    RequestConfig requestConfig = requestConfigBuilder.build();
    builder.setDefaultRequestConfig( requestConfig );
    return builder.build();
  }

  /**
   * Returns whatever the proxy service reports for the URI; a null result from the service also
   * means no proxy.
   */
  private static IProxyInfo getProxySettings( String uri_string ) {
    URI uri = getUriFromString( uri_string );
    if( uri == null ) {
      return null;
    }
    IProxySettingsProviderService proxySettingsProvider =
      ServiceUtil.getService( IProxySettingsProviderService.class );

    IProxyInfo proxyInfo = null;
    if( proxySettingsProvider != null ) {
      proxyInfo = proxySettingsProvider.getProxy( uri );
    }
    return proxyInfo;
  }

  private static URI getUriFromString( String uri ) {
    // Blank or whitespace-only strings yield null without logging. Syntax errors, such as a space
    // in the host, are logged at debug level and also yield null.
    if( UString.isEmptyTrimmed( uri ) ) {
      return null;
    }
    try {
      return new URI( uri );
    }
    catch( URISyntaxException e ) {
      Logger.getLogger().debug( "Cannot create URI from: " + uri );
    }
    return null;
  }

  /**
   * Key managers are built only when both key store and password are present; otherwise null is
   * returned and the caller gets defaults. The password unlocks the key entries, and a non-blank
   * alias then pins the client alias.
   */
  protected static KeyManager[] createKeyManager( final KeyStore keyStore,
                                                  String keyStorePassword,
                                                  String keyStoreAlias )
    throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException
  {
    KeyManager[] keyManager = null;
    if( keyStore != null && keyStorePassword != null ) {
      KeyManagerFactory kmfactory =
          KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      kmfactory.init( keyStore, keyStorePassword.toCharArray() );
      keyManager = kmfactory.getKeyManagers();
      if( UString.isNonEmptyTrimmed( keyStoreAlias ) && keyManager != null ) {
        keyManager = wrapForCertAlias( keyManager, keyStoreAlias );
      }
    }
    return keyManager;
  }

  private static KeyManager[] wrapForCertAlias( KeyManager[] keyManager,
                                                String keyStoreAlias ) {
    // Keeps the length and order of the factory's array, replacing only the X509 managers with
    // alias-pinning wrappers.
    KeyManager[] result = new KeyManager[keyManager.length];
    for( int i = 0; i < keyManager.length; i++ ) {
      if( keyManager[i] instanceof X509KeyManager ) {
        Logger.getLogger().info( "Wrapping a X509 key manager, to prefer client alias " +  keyStoreAlias + " for "+ keyManager[i]);
        result[i] = new X509AliasKeyManager( keyStoreAlias, (X509KeyManager) keyManager[i]);
      }
      else {
        Logger.getLogger().warn( "Not a X509 key manager, unable to control preferred client alias " + keyStoreAlias + " for "+ keyManager[i]);
        result[i] = keyManager[i];
      }
    }
    return result;
  }

  /**
   * Delegates every call to the wrapped manager except chooseClientAlias.
   */
  private static final class X509AliasKeyManager implements X509KeyManager {
    private final String _clientAlias;
    private final X509KeyManager _manager;

    public X509AliasKeyManager( String clientAlias, X509KeyManager manager ) {
      this._clientAlias = clientAlias;
      this._manager = manager;
    }

    @Override
    public String[] getClientAliases( String keyType, Principal[] issuers ) {
      return _manager.getClientAliases( keyType, issuers );
    }

    @Override
    public String chooseClientAlias( String[] keyTypes, Principal[] issuers, Socket socket ) {
      // Returns the configured alias regardless of the requested key types, issuers or socket, so
      // the issuers the server accepts do not change which certificate is offered.
      return _clientAlias;
    }

    @Override
    public String[] getServerAliases( String keyType, Principal[] issuers ) {
      return _manager.getServerAliases( keyType, issuers );
    }

    @Override
    public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket ) {
      return _manager.chooseServerAlias( keyType, issuers, socket );
    }

    @Override
    public X509Certificate[] getCertificateChain( String alias ) {
      return _manager.getCertificateChain( alias );
    }

    @Override
    public PrivateKey getPrivateKey( String alias ) {
      return _manager.getPrivateKey( alias );
    }
  }
}
