/*
 * Builds Apache HttpClient instances for the OIDC calls, each with the same socket and connect
 * timeouts, a TLS context whose key managers come from an optional key store, and an optional
 * proxy with credentials. Overloads taking a URI string resolve the proxy for that URI through the
 * proxy settings service, and the createTrustAllClient variants pass no key store. When a
 * non-blank alias is given, each X509 key manager is wrapped so that alias is always offered as
 * the client identity. SSL or proxy setup failures are logged, and a client is still returned with
 * the timeouts.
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
 * Provides configured instances of {@link CloseableHttpClient}.
 */
public class HttpClientFactory
{
  /**
   * Default timeouts in seconds are larger in command-line mode: connect 30 versus 5 and read 60
   * versus 20. They are passed as defaults to the global settings lookups.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT = UApplication.isCommandLineMode() ? 30 : 5;
  private static final int DEFAULT_READ_TIMEOUT = UApplication.isCommandLineMode() ? 60 : 20;
  /**
   * Read once at class initialization and turned into milliseconds, so a 20 s setting becomes
   * 20000 ms; nothing in this class reassigns them afterwards.
   */
  private static int _socketTimeoutMillis = 1000 * ServiceGlobalSettingsUtil.getWSSocketTimeout( DEFAULT_READ_TIMEOUT ).intValue();
  private static int _connectionTimeoutMillis = 1000 * ServiceGlobalSettingsUtil.getWSConnectionTimeout( DEFAULT_CONNECT_TIMEOUT ).intValue();

  private HttpClientFactory()
  {
    // This utility class is for static methods only.
  }

  /**
   * No key store, password or alias is given, so no client key managers are set up; the proxy is
   * still looked up from uri.
   */
  public static CloseableHttpClient createTrustAllClient( String uri )
  {
    return createHttpClient( null, null, null, uri );
  }

  public static CloseableHttpClient createTrustAllClient( IProxyInfo proxyInfo )
  {
    return createHttpClient( null, null, null, proxyInfo );
  }

  public static CloseableHttpClient createHttpClient( KeyStore keyStore, String keyStorePassword,
                                                      String keyStoreAlias, String uri )
  {
    // Null when uri is blank or unparsable, or when no proxy service or proxy is available, which
    // leaves the client without a proxy.
    IProxyInfo proxyInfo = getProxySettings( uri );
    return createHttpClient( keyStore, keyStorePassword, keyStoreAlias, proxyInfo );
  }

  public static CloseableHttpClient createHttpClient( KeyStore keyStore, String keyStorePassword,
                                                      String keyStoreAlias,
                                                      IProxyInfo proxyInfo )
  {
    HttpClientBuilder builder = HttpClientBuilder.create();
    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
      .setSocketTimeout( _socketTimeoutMillis )
      .setConnectTimeout( _connectionTimeoutMillis );
    // If key manager or SSL context setup throws, the rest of this block is skipped, including the
    // proxy route and credentials. The client then keeps only the timeouts and the builder's own
    // SSL defaults.
    try {
      KeyManager[] keyManager = createKeyManager( keyStore, keyStorePassword, keyStoreAlias );
      SSLContext sslContext = SSLContext.getInstance( "TLS" );
      // Null trust managers and a null random source select the provider defaults, and null key
      // managers do the same for client keys.
      sslContext.init( keyManager, null, null );
      builder.setSSLSocketFactory( new SSLConnectionSocketFactory( sslContext ) );
      if( proxyInfo != null ) {
        HttpHost proxyHost = new HttpHost( proxyInfo.getHost(), proxyInfo.getPort() );
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner( proxyHost );
        builder.setRoutePlanner( routePlanner );
        if( proxyInfo.isAuthenticated() ) {
          CredentialsProvider credsProvider = new BasicCredentialsProvider();
          // Credentials are scoped to the proxy's host and port only, so they are offered just to
          // the proxy.
          credsProvider.setCredentials( new AuthScope( proxyHost.getHostName(), proxyHost.getPort() ),
                                        new UsernamePasswordCredentials( proxyInfo.getUsername(),
                                                                         proxyInfo.getPassword() ) );
          builder.setDefaultCredentialsProvider( credsProvider );
        }
        // The proxy is set on the request config as well as on the route planner.
        requestConfigBuilder = requestConfigBuilder.setProxy( proxyHost );
      }
    } catch( KeyManagementException | SecurityException | NoSuchAlgorithmException
      | KeyStoreException | UnrecoverableKeyException e )
    {
      Logger.getLogger().warn( "Cannot configure SSL or proxy for the HTTP client: " + e );
    }
    RequestConfig requestConfig = requestConfigBuilder.build();
    builder.setDefaultRequestConfig( requestConfig );
    return builder.build();
  }

  private static IProxyInfo getProxySettings( String uriString )
  {
    URI uri = getUriFromString( uriString );
    if( uri == null ) {
      return null;
    }
    IProxySettingsProviderService proxySettingsProvider = ServiceUtil.getService( IProxySettingsProviderService.class );
    IProxyInfo proxyInfo = null;
    if( proxySettingsProvider != null ) {
      proxyInfo = proxySettingsProvider.getProxy( uri );
    }
    return proxyInfo;
  }

  /**
   * Uses the checked URI constructor so that a bad string is logged and mapped to null instead of
   * throwing.
   */
  private static URI getUriFromString( String uri )
  {
    if( UString.isEmptyTrimmed( uri ) ) {
      return null;
    }
    try {
      return new URI( uri );
    } catch( URISyntaxException e ) {
      Logger.getLogger().debug( "Cannot create URI from: " + uri );
      return null;
    }
  }

  /**
   * Create Key Manager
   * 
   * @param keyStore key store holding the client keys
   * @param keyStorePassword key store password
   * @param keyStoreAlias alias of preferred client key, may be empty
   * @return key managers, or null if no key store or password is given
   * @throws NoSuchAlgorithmException
   * @throws KeyStoreException
   * @throws UnrecoverableKeyException
   */
  protected static KeyManager[] createKeyManager( KeyStore keyStore, String keyStorePassword,
                                                  String keyStoreAlias )
    throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException
  {
    KeyManager[] keyManager = null;

    // The key store and password are both required, and otherwise null is returned. A wrong
    // password makes kmfactory.init throw UnrecoverableKeyException, which the caller logs.
    if( keyStore != null && keyStorePassword != null ) {
      KeyManagerFactory kmfactory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      kmfactory.init( keyStore, keyStorePassword.toCharArray() );
      keyManager = kmfactory.getKeyManagers();
      // A blank or null alias leaves the factory's key managers unwrapped.
      if( UString.isNonEmptyTrimmed( keyStoreAlias ) && keyManager != null ) {
        keyManager = wrapForCertAlias( keyManager, keyStoreAlias );
      }
    }

    return keyManager;
  }

  /**
   * Returns key managers that prefer X509 keys matching given alias.
   * 
   * @param keyManager key managers that will be wrapped
   * @param keyStoreAlias alias of preferred X509 key identity
   * @return key managers based on the specified ones
   */
  private static KeyManager[] wrapForCertAlias( KeyManager[] keyManager, String keyStoreAlias )
  {
    // The result keeps the input's length and order; entries that are not X509 key managers are
    // copied unchanged.
    final KeyManager[] result = new KeyManager[keyManager.length];
    for( int i = 0; i < keyManager.length; ++i ) {
      if( keyManager[i] instanceof X509KeyManager ) {
        Logger.getLogger().info( "Wrapping a X509 key manager, to prefer client alias "
          + keyStoreAlias + " for " + keyManager[i] );
        result[i] = new X509AliasKeyManager( keyStoreAlias, (X509KeyManager)keyManager[i] );
      } else {
        Logger.getLogger().warn( "Not a X509 key manager, unable to control preferred client alias "
          + keyStoreAlias + " for " + keyManager[i] );
        result[i] = keyManager[i];
      }
    }
    return result;
  }

  /**
   * Delegates every call to the wrapped manager except chooseClientAlias.
   */
  private static final class X509AliasKeyManager implements X509KeyManager
  {

    private final String _clientAlias;
    private final X509KeyManager _manager;

    public X509AliasKeyManager( String clientAlias, X509KeyManager manager )
    {
      _clientAlias = clientAlias;
      _manager = manager;
    }

    @Override
    public String[] getClientAliases( String keyType, Principal[] issuers )
    {
      return _manager.getClientAliases( keyType, issuers );
    }

    @Override
    public String chooseClientAlias( String[] keyTypes, Principal[] issuers, Socket socket )
    {
      // Always returns the configured alias, whatever key types, issuers or socket are offered, so
      // the certificate chain and private key are looked up under that alias.
      return _clientAlias;
    }

    @Override
    public String[] getServerAliases( String keyType, Principal[] issuers )
    {
      return _manager.getServerAliases( keyType, issuers );
    }

    @Override
    public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket )
    {
      return _manager.chooseServerAlias( keyType, issuers, socket );
    }

    @Override
    public X509Certificate[] getCertificateChain( String alias )
    {
      return _manager.getCertificateChain( alias );
    }

    @Override
    public PrivateKey getPrivateKey( String alias )
    {
      return _manager.getPrivateKey( alias );
    }
  }

}
