/*
 * Builds one HttpClient for the whole process and hands out cached IExecutor wrappers over it, one
 * per scheme, host and port. A static initializer configures that client with the JVM's default
 * TLS trust, a pooled connection manager, no cookie handling and a fixed set of authentication
 * schemes. ExecutorsCache creates each wrapper from the request URI on first use, and
 * ProxyExecutor asks the proxy settings service on every synchronous call which proxy, if any, to
 * route through. Asynchronous calls share one lazily created cached thread pool.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Async;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * This factory provides non-thread-safe Executor for https connection that checks server
 * certificates and host names against the platform default trust settings. To improve
 * performance stores cache of Executors for particular URIs. It adds proxy information for request.
 */
public final class HttpsExecutorFactory {

   /**
    * Hide constructor. Nobody should create instances of this class.
    */
   private HttpsExecutorFactory() {
      // forbid instances creation
   }

   /**
    * Simple cache for executors
    */
   private static class ExecutorsCache {
      /**
       * Guarded by synchronizing on the map itself; entries are never removed, so one wrapper
       * lives per distinct key for the life of the class.
       */
      private final static Map<HttpHost, IExecutor> _executors = new HashMap<HttpHost, IExecutor>();

      /**
       * Gets cached executor or creates new.
       */
      static IExecutor getExecutor( URI uri ) {
         String host = uri.getHost();
         if( host == null ) {
            host = "";
         }
         int port = uri.getPort();
         if( port == -1 ) {
            port = 443;
         }
         HttpHost key = new HttpHost( host, port, uri.getScheme() );

         IExecutor executor = null;
         // Lookup and insert happen in one synchronized block, so two threads asking for the same
         // new key cannot create two wrappers. Each wrapper gets its own fluent Executor, so
         // credentials set through auth stay per key while connections come from the shared
         // CLIENT.
         synchronized( _executors ) {
            executor = _executors.get( key );
            if( executor == null ) {
               executor = new ProxyExecutor( Executor.newInstance( CLIENT ), uri );
               _executors.put( key, executor );
            }
         }

         return executor;
      }
   }

   /**
    * Returns the cached wrapper for the URI's scheme, host and port; server certificates and host
    * names are checked against the default trust configured in the static block.
    */
   public static IExecutor httpsTrustAllExecutor( URI uri ) {
      return ExecutorsCache.getExecutor( uri );
   }

   /**
    * Binds the fluent Async to the shared thread pool and to the given Executor, so asynchronous
    * requests reuse that executor's credentials and the shared client.
    */
   private static Async newHttpsAsync( Executor executor ) {
      Async async = Async.newInstance().use( getThreadPool() );
      async.use( executor );
      return async;
   }

   private static ExecutorService _threadPool = null;

   /**
    * Creates the pool on first asynchronous use; synchronized so concurrent first callers get one
    * pool. A cached pool adds threads on demand and is never shut down here.
    */
   private static synchronized ExecutorService getThreadPool() {
      if( _threadPool == null ) {
         _threadPool = Executors.newCachedThreadPool();
      }
      return _threadPool;
   }

   /**
    * Adapts a fluent Executor to IExecutor and remembers the URI it was cached for, so the proxy
    * lookup uses that URI rather than each request's own target.
    */
   private static class ProxyExecutor implements IExecutor {

      ProxyExecutor( Executor executor, URI uri ) {
         _executor = executor;
         _uri = uri;
      }

      @Override
      public void auth( String username, String password ) {
         _executor.auth( username, password );
      }

      @Override
      public void authPreemtive( HttpHost host ) {
         _executor.authPreemptive( host );
      }

      @Override
      public ResponseContent execute( Request request,
                                      ResponseHandler<ResponseContent> responseHandler )
         throws ClientProtocolException,
            IOException {

         // The proxy service is looked up on every call, so a missing service or a null proxy for
         // this URI simply sends the request directly.
         IProxyInfo pi = null;
         IProxySettingsProviderService ps = ServiceUtil.getService( IProxySettingsProviderService.class );
         if( ps != null ) {
            pi = ps.getProxy( _uri );
         }

         if( pi != null ) {
            HttpHost proxy = new HttpHost( pi.getHost(), pi.getPort() );

            request.viaProxy( proxy );

            // Proxy credentials are stored on the fluent Executor keyed by the proxy host, so they
            // stay in place for later requests through this wrapper.
            if( pi.isAuthenticated() ) {
               _executor.auth( proxy, pi.getUsername(), pi.getPassword() );
            }
         }

         // Blocks until the response arrives and returns whatever the caller's handler builds from
         // it.
         return _executor.execute( request ).handleResponse( responseHandler );
      }

      @Override
      public Future<ResponseContent> executeAsync( Request request,
                                                   ResponseHandler<ResponseContent> responseHandler ) {
         // The Async is created once per wrapper under this object's lock, so concurrent first
         // calls share one instance.
         synchronized( this ) {
            if( _async == null ) {
               _async = newHttpsAsync( _executor );
            }
         }
         // TODO: When we will support proxy then need to add proxy here
         return _async.execute( request, responseHandler );
      }

      private final Executor _executor;
      private Async _async = null;
      private final URI _uri;
   }

   private static final HttpClient CLIENT;

   static {
      HttpClientBuilder builder = HttpClientBuilder.create();

      // Setup scheme registry
      RegistryBuilder<ConnectionSocketFactory> schemeRegBuilder = RegistryBuilder.create();
      // Plain HTTP is always registered; HTTPS is added below only if the TLS context can be
      // built.
      schemeRegBuilder.register( "http", PlainConnectionSocketFactory.getSocketFactory() );

      // Setup default trust manager and host name verifier
      SSLConnectionSocketFactory secureFactory = null;
      // If any step here throws, the exception is swallowed and "https" is left out of the
      // registry, so the connection manager below has no socket factory for HTTPS.
      try {
         SSLContext sslContext = SSLContext.getInstance( "TLS" );
         // Null key managers, trust managers and random source make the context use the JVM
         // defaults, so server certificates are checked against the platform trust store.
         sslContext.init( null, null, null );
         secureFactory = new SSLConnectionSocketFactory( sslContext );
         builder.setSSLSocketFactory( secureFactory );
         schemeRegBuilder.register( "https", secureFactory );
      } catch( SecurityException e ) {
         // ignore exceptions
      } catch( KeyManagementException e ) {
         // ignore exceptions
      } catch( NoSuchAlgorithmException e ) {
         // ignore exceptions
      }

      // Setup connection manager
      Registry<ConnectionSocketFactory> schemeReg = schemeRegBuilder.build();
      // Because an explicit connection manager is set, the registry built here decides how sockets
      // are opened for each scheme.
      PoolingHttpClientConnectionManager ccm = new PoolingHttpClientConnectionManager( schemeReg );
      builder.setConnectionManager( ccm );

      builder.setMaxConnPerRoute( 100 );
      builder.setMaxConnTotal( 200 );

      // Cookies from responses are neither stored nor sent back, so requests through different
      // executors share no session cookies.
      builder.disableCookieManagement();

      // Basic and Digest encode credentials as UTF-8; NTLM, Negotiate and Kerberos use their
      // factories' defaults. Only these five schemes can answer a server or proxy challenge.
      Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
         .register( "Basic", new BasicSchemeFactory( Charset.forName( "UTF-8" ) ) )
         .register( "Digest", new DigestSchemeFactory( Charset.forName( "UTF-8" ) ) )
         .register( "NTLM", new NTLMSchemeFactory() )
         .register( "Negotiate", new SPNegoSchemeFactory() )
         .register( "Kerberos", new KerberosSchemeFactory() )
         .build();

      builder.setDefaultAuthSchemeRegistry( authSchemeRegistry );

      // Built once when the class loads and shared by every cached executor.
      CLIENT = builder.build();
   }

}
