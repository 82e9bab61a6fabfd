/*
 * Wraps an HttpClient so that each execute overload taking an HttpContext first stores one
 * AuthCache in that context under the auth cache attribute and then delegates, while overloads
 * without a context delegate unchanged. getClientWithAuthCache picks one of four wrapper classes
 * by testing whether the client is Closeable and whether it is Configurable, so the wrapper
 * implements exactly the same of these two optional interfaces as the client it wraps. All
 * wrappers share ClientImpl's delegation; the subclasses only add close and getConfig, which cast
 * the stored client back to the interface it was found to implement.
 */
package com.ellelia.xtest.common.httpclient;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

class HttpClientWithAuthCacheFactory {

  /**
   * Closeable is tested first, then Configurable within each branch; for example a client that is
   * Closeable but not Configurable yields CloseableClientImpl, so an instanceof Configurable test
   * on the result is false just as on the input. The casts in the subclasses are safe to reach
   * only because this selection already proved the interface.
   */
  static HttpClient getClientWithAuthCache(HttpClient httpClient, AuthCache authCache) {
    if(httpClient instanceof Closeable){
      if(httpClient instanceof Configurable){
        return new CloseableAndConfigurableClientImpl(httpClient, authCache);
      }
      return new CloseableClientImpl(httpClient, authCache);
    }
    if(httpClient instanceof Configurable){
      return new ConfigurableClientImpl(httpClient, authCache);
    }
    return new ClientImpl(httpClient, authCache);
  }

  /**
   * Chosen only when the wrapped client implements both interfaces.
   */
  private static class CloseableAndConfigurableClientImpl extends ClientImpl implements Closeable, Configurable {
    private CloseableAndConfigurableClientImpl(final HttpClient client, final AuthCache authCache) {
      super(client, authCache);
    }

    @Override
    public void close() throws IOException {
      ((Closeable) _client).close();
    }

    @Override
    public RequestConfig getConfig() {
      return ((Configurable)_client).getConfig();
    }
  }

  private static class CloseableClientImpl extends ClientImpl implements Closeable {
    private CloseableClientImpl(HttpClient client, AuthCache authCache) {
      super(client, authCache);
    }

    @Override
    public void close() throws IOException {
      ((Closeable) _client).close();
    }
  }

  private static class ConfigurableClientImpl extends ClientImpl implements Configurable {
    private ConfigurableClientImpl(final HttpClient client, final AuthCache authCache) {
      super(client, authCache);
    }

    @Override
    public RequestConfig getConfig() {
      return ((Configurable)_client).getConfig();
    }
  }

  private static class ClientImpl implements HttpClient {
    /**
     * Not private, so the subclasses can read it directly for their casts.
     */
    final HttpClient _client;
    /**
     * May be null; then the context-taking overloads behave exactly like the wrapped client.
     */
    private final AuthCache _authCache;

    private ClientImpl(HttpClient client, AuthCache authCache) {
      _client = client;
      _authCache = authCache;
    }

    @Override
    public HttpParams getParams() {
      return _client.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
      return _client.getConnectionManager();
    }

    /**
     * Overloads without a context pass straight through, so the auth cache is not applied to them.
     */
    @Override
    public HttpResponse execute( final HttpUriRequest request ) throws IOException, ClientProtocolException {
      return _client.execute( request );
    }

    @Override
    public HttpResponse execute( final HttpUriRequest request, final HttpContext context ) throws IOException, ClientProtocolException {
      // Setting the attribute just before delegating replaces any auth cache the caller put in the
      // context, so every request through this wrapper reads and updates the same cache; the
      // context must not be null whenever a cache is held.
      if( _authCache != null ) {
        context.setAttribute( ClientContext.AUTH_CACHE, _authCache );
      }
      return _client.execute( request, context );
    }

    @Override
    public HttpResponse execute( final HttpHost target, final HttpRequest request ) throws IOException, ClientProtocolException {
      return _client.execute( target, request );
    }

    @Override
    public HttpResponse execute( final HttpHost target, final HttpRequest request, final HttpContext context ) throws IOException, ClientProtocolException {
      if( _authCache != null ) {
        context.setAttribute( ClientContext.AUTH_CACHE, _authCache );
      }
      return _client.execute( target, request, context );
    }

    @Override
    public <T> T execute( final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler ) throws IOException, ClientProtocolException {
      return _client.execute( request, responseHandler );
    }

    @Override
    public <T> T execute( final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context ) throws IOException, ClientProtocolException {
      if( _authCache != null ) {
        context.setAttribute( ClientContext.AUTH_CACHE, _authCache );
      }
      return _client.execute( request, (ResponseHandler<T>)responseHandler, context );
    }

    @Override
    public <T> T execute( final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler ) throws IOException, ClientProtocolException {
      return _client.execute( target, request, responseHandler );
    }

    @Override
    public <T> T execute( final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context ) throws IOException, ClientProtocolException {
      if( _authCache != null ) {
        context.setAttribute( ClientContext.AUTH_CACHE, _authCache );
      }
      return _client.execute( target, request, responseHandler, context );
    }
  }
}
