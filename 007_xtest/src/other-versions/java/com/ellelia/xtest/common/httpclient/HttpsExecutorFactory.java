/*
 * Builds one shared Apache HttpClient in the static initializer and hands out per-host IExecutor
 * wrappers around it. The client has a pooled connection manager, a TLS context with the
 * platform's default trust, Basic, Digest, NTLM, Negotiate and Kerberos authentication, and no
 * cookie store. httpsTrustAllExecutor returns a cached ProxyExecutor for each scheme, host and
 * port, each with its own AuthCache layered over the shared client. Before every request an
 * executor asks the IProxySettingsProviderService for a proxy for its URI. The request then runs
 * either on the calling thread or on one lazily created cached thread pool shared by all
 * executors.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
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
 * Implements Executor for HTTPS which validates certificates and host names with the platform defaults.
 */
public final class HttpsExecutorFactory {

  /**
   * Assigned once by the static block; every cached executor wraps this client.
   */
  private static final HttpClient CLIENT;
  
  private HttpsExecutorFactory() {
  }
  
  private static class ExecutorsCache {
    
    /**
     * Guarded by locking the map itself; entries are never removed, so the map grows with each
     * distinct key.
     */
    private static final Map<HttpHost, IExecutor> _executors = new HashMap<HttpHost, IExecutor>();
    
    static IExecutor getExecutor(URI uri) {
      String host = uri.getHost();
      // A URI without a host is keyed under "", so the key can still be built.
      if (host == null) {
        host = "";
      }
      int port = uri.getPort();
      if (port == -1) {
        port = 443;
      }
      HttpHost key = new HttpHost(host, port, uri.getScheme());
      IExecutor executor = null;
      // The lookup and the insert sit under one lock, so concurrent callers for the same key get
      // the same executor.
      synchronized (_executors) {
        executor = _executors.get(key);
        if (executor == null) {
          // A separate AuthCache per key keeps credentials stored by authPreemtive limited to this
          // executor's client.
          AuthCache authCache = new BasicAuthCache();
          HttpClient client = HttpClientWithAuthCacheFactory.getClientWithAuthCache(CLIENT, authCache);
          // The URI stored is the first caller's, and later URIs with the same key reuse it for
          // proxy lookup.
          executor = new ProxyExecutor(Executor.newInstance(client), uri, authCache);
          _executors.put(key, executor);
        }
      }
      return executor;
    }
  }
  
  /**
   * Returns the cached executor for the URI; its client checks certificates and host names with
   * the platform defaults.
   */
  public static IExecutor httpsTrustAllExecutor(URI uri) {
    return ExecutorsCache.getExecutor(uri);
  }
  
  private static Async newHttpsAsync(Executor executor) {
    Async async = Async.newInstance().use(getThreadPool());
    async.use(executor);
    return async;
  }

  private static ExecutorService _threadPool = null;
  
  /**
   * Synchronized so concurrent first calls create only one pool.
   */
  private synchronized static ExecutorService getThreadPool() {
    if (_threadPool == null) {
      // unbounded
      _threadPool = Executors.newCachedThreadPool();
    }
    return _threadPool;
  }
  
  private static class ProxyExecutor implements IExecutor {
    
    private final Executor _executor;
    /**
     * Created on the first executeAsync call, under a lock on this executor.
     */
    private Async _async = null;
    private final URI _uri;
    private volatile AuthCache _authCache;
    
    ProxyExecutor(Executor executor, URI uri, AuthCache authCache) {
      _executor = executor;
      _uri = uri;
      _authCache = authCache;
    }
    
    @Override
    public void auth(String user, String pass) {
      _executor.auth(user, pass);
    }
    
    @Override
    public void authPreemtive(HttpHost host) {
      // Puts a Basic scheme with an empty realm into the auth cache, so requests to host send
      // Basic credentials without waiting for a 401 challenge.
      BasicScheme basicScheme = new BasicScheme(StandardCharsets.UTF_8);
      // ignore, there isn't any challenge now
      try {
        basicScheme.processChallenge(new BasicHeader("WWW-Authenticate", "BASIC "));
      } catch (MalformedChallengeException e) {
        // nothing, we know that headers are correctly with empty realm
      }
      _authCache.put(host, basicScheme);
    }

    @Override
    public ResponseContent execute(Request request, ResponseHandler<ResponseContent> handler) throws ClientProtocolException, IOException {
      // The proxy is looked up again for every request, so changed system properties take effect
      // on the next call.
      applyProxy(request);
      return _executor.execute(request).handleResponse(handler);
    }

    private void applyProxy(Request request) {
      // When no provider service is registered, proxyInfo stays null and the request goes direct.
      IProxySettingsProviderService proxySettingsProvider = ServiceUtil.getService(IProxySettingsProviderService.class);
      IProxyInfo proxyInfo = null;
      if (proxySettingsProvider != null) {
        proxyInfo = proxySettingsProvider.getProxy(_uri);
      }
      if (proxyInfo != null) {
        // A port of -1 from an unset property leaves the choice to HttpClient's default for the
        // scheme.
        HttpHost proxyHost = new HttpHost(proxyInfo.getHost(), proxyInfo.getPort());
        request.viaProxy(proxyHost);
        if (proxyInfo.isAuthenticated()) {
          // Registers the proxy credentials on the shared executor for the proxy host only.
          _executor.auth(proxyHost, proxyInfo.getUsername(), proxyInfo.getPassword());
        }
      }
    }

    @Override
    public Future<ResponseContent> executeAsync(Request request, ResponseHandler<ResponseContent> handler) {
      applyProxy(request);
      // Locking this ensures only one Async is built per executor.
      synchronized (this) {
        if (_async == null) {
          _async = newHttpsAsync(_executor);
        }
      }
      return _async.execute(request, handler);
    }
    
  }

  static {
    HttpClientBuilder builder = HttpClientBuilder.create();
    RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.<ConnectionSocketFactory>create();
    registryBuilder.register("http",  PlainConnectionSocketFactory.getSocketFactory());
    SSLConnectionSocketFactory ssl = null;
    try {
      // Passing null key managers, trust managers and random source makes the context use the JDK
      // defaults.
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, null, null);
      ssl = new SSLConnectionSocketFactory(sslContext);      
      builder.setSSLSocketFactory(ssl);
      // If any of the caught exceptions is thrown, "https" stays unregistered and the pool can
      // open only plain http connections.
      registryBuilder.register("https",  ssl);
    } catch (SecurityException e) {
    } catch (KeyManagementException e) {
    } catch (NoSuchAlgorithmException e) {
    }
    Registry<ConnectionSocketFactory> registry = registryBuilder.build();
    PoolingHttpClientConnectionManager ccm = new PoolingHttpClientConnectionManager(registry);
    builder.setConnectionManager(ccm);
    builder.setMaxConnPerRoute(100);
    builder.setMaxConnTotal(200);
    // No cookies are kept between requests, even though executors share the client.
    builder.disableCookieManagement();
    // Basic and Digest credentials are encoded as UTF-8.
    Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder
        .<AuthSchemeProvider> create()
        .register("Basic", new BasicSchemeFactory(Charset.forName("UTF-8")))
        .register("Digest", new DigestSchemeFactory(Charset.forName("UTF-8")))
        .register("NTLM", new NTLMSchemeFactory())
        .register("Negotiate", new SPNegoSchemeFactory()).register("Kerberos", new KerberosSchemeFactory()).build();
    builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
    CLIENT = builder.build();
  }

}
