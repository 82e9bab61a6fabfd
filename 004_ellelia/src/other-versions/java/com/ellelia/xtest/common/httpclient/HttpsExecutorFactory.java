/*
 * Hands out one IExecutor per scheme, host and port, each built on a single HttpClient configured
 * once in the static block. The first request for a key creates a ProxyExecutor with its own
 * BasicAuthCache and stores it in a locked map, and later requests for that key get the same
 * instance. Each ProxyExecutor asks the proxy settings service before every request and lazily
 * builds an Async on one thread pool shared by all executors.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.fluent.Async;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

/**
 * Creates Executor instances used for communication via HTTP and HTTPS protocols. Hosts is identified by URI (scheme + host + port).
 * Executors are cached (same executor is given for the same host) and reused (all executors share the same ThreadPool and SSL manager).
 */
public final class HttpsExecutorFactory
{
  private HttpsExecutorFactory()
  {
    // This is utility class.
  }

  /**
   * Built once when the class loads; every cached executor is created from this client, so they
   * all share the connection manager and socket factory registry set up below.
   */
  private static final HttpClient CLIENT;

  static {
    HttpClientBuilder builder = HttpClientBuilder.create();

    RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
    // The registry maps URI schemes to socket factories; the pooling manager can only open
    // connections for schemes registered here.
    registryBuilder.register( "http", PlainConnectionSocketFactory.getSocketFactory() );
      
    SSLConnectionSocketFactory ssl = null;
    try {
      final SSLContext sslContext = SSLContext.getInstance( "TLS" );
      // Null key managers, trust managers and random source make the context use the JSSE
      // defaults; if this throws, ssl stays null and no https entry is registered.
      sslContext.init( null, null, null );
      
      ssl =  new SSLConnectionSocketFactory( sslContext );
      builder.setSSLSocketFactory( ssl );
      registryBuilder.register( "https", ssl );
    } catch( SecurityException | KeyManagementException | NoSuchAlgorithmException exc ) {
    }      
    
    Registry<ConnectionSocketFactory> registry = registryBuilder.build();
    PoolingHttpClientConnectionManager ccm = new PoolingHttpClientConnectionManager( registry );
    builder.setConnectionManager( ccm );
    builder.setMaxConnPerRoute( 100 );
    builder.setMaxConnTotal( 200 );
    
    // No cookie store is kept, so cookies from one response are not sent on later requests by any
    // executor sharing this client.
    builder.disableCookieManagement();
    
    // Only these five schemes are available to answer server challenges; Basic and Digest encode
    // credentials as UTF-8.
    Lookup<AuthSchemeProvider> authSchemeRegistry =
        RegistryBuilder.<AuthSchemeProvider>create()
            .register( AuthSchemes.BASIC, new BasicSchemeFactory( StandardCharsets.UTF_8 ) )
            .register( AuthSchemes.DIGEST, new DigestSchemeFactory( StandardCharsets.UTF_8 ) )
            .register( AuthSchemes.NTLM, new NTLMSchemeFactory() )
            .register( AuthSchemes.SPNEGO, new SPNegoSchemeFactory() )
            .register( AuthSchemes.KERBEROS, new KerberosSchemeFactory() )
            .build();
    builder.setDefaultAuthSchemeRegistry( authSchemeRegistry );
    CLIENT = builder.build();
  }

  /**
   * Returns Executor that performs request with thread safe http protocol. 
   */
  public static IExecutor httpsTrustAllExecutor( URI uri )
  {
    // URIs sharing scheme, host and port get the same executor, so credentials set through auth on
    // it apply to all of them.
    return ExecutorsCache.getExecutor( uri );
  }

  /**
   * Returns thread safe Async that performs request.
   * This Async will execute requests asynchronously on each request call.
   */
  private static Async newHttpsAsync( Executor executor )
  {
    Async async = Async.newInstance().use( getThreadPool() );
    async.use( executor );
    return async;
  }

  private static ExecutorService _threadPool = null;
  /**
   * Synchronized so that concurrent first callers create only one pool; the cached pool adds
   * threads on demand.
   */
  private static synchronized ExecutorService getThreadPool()
  {
    if( _threadPool == null ) {
      _threadPool = Executors.newCachedThreadPool();
    }
    return _threadPool;
  }

  private static class ExecutorsCache
  {
    private static final Map<HttpHost, IExecutor> _executors = new HashMap<>();

    /**
     * Returns IExecutor for host defined with URI (scheme://host:port). Creates new Executor, Client, and
     * AuthCache when the executor for the {@code uri} is requested first time.
     * 
     * @return IExecutor
     */
    static IExecutor getExecutor( URI uri )
    {
      String host = uri.getHost();
      if( host == null ) {
        host = "";
      }

      int port = uri.getPort();
      // getPort returns -1 when the URI has no explicit port, and such URIs are keyed with 443.
      if( port == -1 ) {
        port = 443;
      }
      
      HttpHost key = new HttpHost( host, port, uri.getScheme() );

      // first look in the cache
      IExecutor executor = null;
      // Lookup and insert happen under one lock, so two threads asking for a new host at once
      // cannot each create and store an executor.
      synchronized( _executors ) {
        executor = _executors.get( key );

        // wasn't in the cache looks like it's a new host, create an entry
        if( executor == null ) {
          // Each host gets its own auth cache, passed both to HttpClientWithAuthCacheFactory and
          // to the ProxyExecutor, so authPreemtive fills that same cache object.
          AuthCache authCache = new BasicAuthCache();
          HttpClient client = HttpClientWithAuthCacheFactory.getClientWithAuthCache( CLIENT, authCache );
          // The executor keeps the URI of this first request, and every later proxy lookup for
          // this key uses that URI.
          executor = new ProxyExecutor( Executor.newInstance( client ), uri, authCache );

          _executors.put( key, executor );
        }
      }

      return executor;
    }
  }
  
  /**
   * Adapts the fluent Executor to IExecutor, applying proxy settings before each synchronous or
   * asynchronous request.
   */
  private static class ProxyExecutor implements IExecutor {
    
    private final Executor _executor;
    private Async _async = null;
    private final URI _uri;    
    private volatile AuthCache _authCache;
    
    ProxyExecutor(Executor executor, URI uri, AuthCache authCache) {
      _executor = executor; 
      _uri = uri;
      _authCache = authCache;
    }
      
    @Override
    public void auth( String user, String pass ) {
      _executor.auth( user, pass );
    }

    @Override
    public void authPreemtive( HttpHost host ) {
      BasicScheme basicScheme = new BasicScheme( StandardCharsets.UTF_8 );
      try {
        // Feeding the scheme a fixed Basic challenge readies it without a server response, so the
        // cached entry can send credentials on the first request.
        basicScheme.processChallenge( new BasicHeader( "WWW-Authenticate","BASIC " ) );
      } catch( MalformedChallengeException exc ) {
      }
      _authCache.put( host, basicScheme );
    }
    
    @Override
    public ResponseContent execute( Request request, ResponseHandler<ResponseContent> handler ) throws ClientProtocolException, IOException {
      applyProxy( request );
      return _executor.execute( request ).handleResponse( handler );
    }

    private void applyProxy( Request request ) {
      // The service is looked up on every call; when it is absent or returns no proxy, the request
      // is sent without one.
      IProxySettingsProviderService srv = ServiceUtil.getService( IProxySettingsProviderService.class );
      IProxyInfo proxy = null;
      if( srv != null) {
        proxy = srv.getProxy( _uri );
      }

      if( proxy != null ) {
        HttpHost proxyHost = new HttpHost( proxy.getHost(), proxy.getPort() );
        request.viaProxy( proxyHost );
        if( proxy.isAuthenticated() ) {
          // Proxy credentials are stored on the fluent Executor, so they remain in place for later
          // requests through this executor.
          _executor.auth( proxyHost, proxy.getUsername(), proxy.getPassword() );
        }
      }
    }

    /**
     * Returns {@link Async} version of this executor.
     */
    @Override
    public Future<ResponseContent> executeAsync( Request request, ResponseHandler<ResponseContent> handler )
    {
      // The Async is built lazily under this instance's lock, so concurrent first calls create
      // only one.
      synchronized( this ) {
        if( _async == null ) {
          _async = HttpsExecutorFactory.newHttpsAsync( _executor );
        }
      }
      applyProxy( request );
      return _async.execute( request, handler );
    }
  }
}
