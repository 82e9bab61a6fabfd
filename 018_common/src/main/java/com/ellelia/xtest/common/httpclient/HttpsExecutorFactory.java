/*
 * Builds one pooled HttpClient at class load and hands out IExecutor objects cached per scheme,
 * host and port, each wrapping that shared client with its own basic auth cache.
 * httpsTrustAllExecutor goes to ExecutorsCache, which on first use of a key creates a
 * ProxyExecutor around a fluent Executor built over the wrapper from
 * HttpClientWithAuthCacheFactory. Each execute call on a ProxyExecutor first asks the proxy
 * settings service, if one is registered, for a proxy for its stored URI and routes the request
 * through it. Asynchronous calls run on one lazily created cached thread pool shared by all
 * executors.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
import org.apache.http.protocol.HttpContext;

public final class HttpsExecutorFactory {

  private HttpsExecutorFactory(){}

  private static final HttpClient CLIENT;
  static {
    HttpClientBuilder builder = HttpClientBuilder.create();

    // no socket timeout here
    Registry<ConnectionSocketFactory> registry;
    {
      RegistryBuilder<ConnectionSocketFactory> r = RegistryBuilder.create();
      // Plain sockets are created with Proxy.NO_PROXY so JVM-wide socket proxy settings are
      // bypassed; proxies are applied per request in ProxyExecutor.applyProxy instead.
      r.register( "http", new PlainConnectionSocketFactory(){
        @Override
        public Socket createSocket( HttpContext context ) throws IOException{
           return new Socket( Proxy.NO_PROXY);//direct connection, no proxy
        }
      } );
      // If obtaining the system SSL factory throws SecurityException, https is left unregistered
      // and the pool serves only http.
      try {
        final SSLConnectionSocketFactory ssl = SSLConnectionSocketFactory.getSystemSocketFactory();
        builder.setSSLSocketFactory( ssl );
        r.register( "https", ssl );
      } catch( SecurityException e ) {
        // ignore exception cases
      }

      registry = r.build();
    }

    // At most 100 connections per route and 200 in total, shared by every executor handed out
    // here, since all of them wrap this one client.
    PoolingHttpClientConnectionManager ccm= new PoolingHttpClientConnectionManager( registry );
    builder.setConnectionManager( ccm );
    builder.setMaxConnPerRoute( 100 );
    builder.setMaxConnTotal( 200 );
    builder.disableCookieManagement();
    // Basic and Digest credentials are encoded as UTF-8; NTLM, SPNEGO and Kerberos use their
    // default factories.
    Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder
      .<AuthSchemeProvider>create()
      .register( AuthSchemes.BASIC, new BasicSchemeFactory( Charset.forName( "UTF-8" ) ))
      .register( AuthSchemes.DIGEST, new DigestSchemeFactory( Charset.forName( "UTF-8" ) ))
      .register( AuthSchemes.NTLM, new NTLMSchemeFactory())
      .register( AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
      .register( AuthSchemes.KERBEROS, new KerberosSchemeFactory())
      .build();
    builder.setDefaultAuthSchemeRegistry( authSchemeRegistry );

    CLIENT = builder.build();
  }

  /**
   * Execute http(s) requests, checking server certificates against the system trust settings<br>
   * Proxy settings will be used based on uri
   * @param uri Reference uri
   * @return Executor that supports http(s) protocols ONLY<br>
   *         Use on destination that is certain http or https
   */
  public static IExecutor httpsTrustAllExecutor(URI uri) {
    return ExecutorsCache.getExecutor( uri );
  }

  /**
   * Each call gives a new Async bound to the shared pool and the given executor; ProxyExecutor
   * calls it once and keeps the result.
   */
  private static Async newHttpsAsync(Executor executor) {
    Async async= Async.newInstance().use( getThreadPool() );
    async.use( executor );
    return async;
  }

  private static synchronized ExecutorService getThreadPool() {
    if( _threadPool == null ) {
      _threadPool= Executors.newCachedThreadPool();
    }
    return _threadPool;
  }
  private static ExecutorService _threadPool= null;

  private static class ExecutorsCache { // one executor per scheme, host and port
    private final static Map<HttpHost, IExecutor> _executors= new HashMap<>();

    static IExecutor getExecutor(URI uri) {
      String host= uri.getHost();
      if( host == null ) {
        host= "";
      }
      int port= uri.getPort();
      if( port == -1 ) {
        port= 443;
      }
      HttpHost key= new HttpHost( host, port, uri.getScheme() );
      IExecutor executor= null;
      synchronized( _executors ) {
         executor= _executors.get( key );
         if( executor == null ) {
           // Each key gets its own auth cache, so authPreemtive on one executor fills only that
           // executor's cache while all executors share CLIENT's connection pool.
           org.apache.http.client.AuthCache authCache = new BasicAuthCache();
           HttpClient client = HttpClientWithAuthCacheFactory.getClientWithAuthCache( HttpsExecutorFactory.CLIENT, authCache );
           executor= new ProxyExecutor( Executor.newInstance( client ), uri, authCache);
           _executors.put( key, executor );
         }
      }

      return executor;
    }
  }

  private static class ProxyExecutor implements IExecutor {
    private final Executor _executor;
    private Async _async= null;
    private final URI _uri;
    private volatile org.apache.http.client.AuthCache _authCache;

    ProxyExecutor( final Executor executor, final URI uri, org.apache.http.client.AuthCache authCache ){
      _executor = executor;
      _uri = uri;
      _authCache = authCache;
    }

    @Override
    public void auth( final String username, final String password ) {
      _executor.auth( username, password ); //the preemptive is not being set, use authPreemtive instead
    }

    /**
     * Processing a bare BASIC challenge leaves the scheme complete with no realm; putting it in
     * this executor's auth cache for the host lets the client send Basic credentials on the first
     * request to that host instead of waiting for a 401 challenge.
     */
    @Override
    public void authPreemtive( final HttpHost host ) {
      BasicScheme basicScheme = new BasicScheme(EncodingUtil.getUtf8Encoding());
      try {
        basicScheme.processChallenge(new BasicHeader("WWW-Authenticate", "BASIC "));
      }
      catch(MalformedChallengeException e) {
        // This exception will never happen - no need to process.
      }
      _authCache.put(host, basicScheme);
    }

    @Override
    public ResponseContent execute( Request request, ResponseHandler<ResponseContent> rh ) throws
        ClientProtocolException, IOException {
      applyProxy( request );
      return _executor.execute( request ).handleResponse( rh );
    }

    /**
     * The service is queried on every call, so a changed proxy applies from the next request; with
     * no service or no proxy for the URI the request goes direct. Proxy credentials are registered
     * on the fluent Executor, so they remain for later requests through it.
     */
    private void applyProxy( Request request ) {
      final IProxySettingsProviderService proxySettingsProvider= ServiceUtil.getService( IProxySettingsProviderService.class );
      IProxyInfo proxy= null;
      if (proxySettingsProvider != null) {
        proxy= proxySettingsProvider.getProxy( _uri );
      }
      if (proxy != null) {
        HttpHost proxyHost= new HttpHost( proxy.getHost(), proxy.getPort() );
        request.viaProxy( proxyHost );
        if (proxy.isAuthenticated()) {
          _executor.auth( proxyHost, proxy.getUsername(), proxy.getPassword() );
        }
      }
    }

    @Override
    public Future<ResponseContent> executeAsync( final Request request, final ResponseHandler<ResponseContent> rh ) {
      applyProxy( request );
      // Only the lazy creation is synchronized, so one Async is built per executor even when first
      // calls run concurrently.
      synchronized( this ) {
        if( _async == null ) {
          _async= HttpsExecutorFactory.newHttpsAsync( _executor );
        }
      }
      return _async.execute( request, rh );
    }

  }

}
