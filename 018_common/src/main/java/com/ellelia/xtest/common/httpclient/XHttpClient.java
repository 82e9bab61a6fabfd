package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Facade to HttpClient. Provides mechanism for retrieving content from <code>http url</code>.
 */
public class XHttpClient {

  private CloseableHttpClient _client;
  /**
   * Bodies are kept by the URL's string form and stay until clearCache is called; nothing expires
   * them.
   */
  private final Map<String, byte[]> _cache = new HashMap<>();

  static final String HTTPS = "https"; //$NON-NLS-1$
  static final String HTTP = "http"; //$NON-NLS-1$
  /**
   * Create HttpClient for facade.
   */
  public XHttpClient() {
    _client = HttpClients.createDefault();
  }

  /**
   * Sets connection and socket timeout.
   * @param timeout Time in miliseconds.
   */
  public void setTimeouts(int timeout) {

    // The old client is closed before it is replaced, so its connections are released. The new
    // timeouts apply to every later call, not just the next one.
    IOUtils.close(_client);
    RequestConfig config = RequestConfig.custom()
                                        .setConnectTimeout(timeout)
                                        .setSocketTimeout(timeout)
                                        .build();
    _client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
  }

  /**
   * Retrieves web content from url. Uses timeouts set by using {@link #setTimeouts(int)}
   * and the cache.
   * @param url {@link URL} to retrieve content from.
   * @return {@link InputStream} from http url
   * @throws IOException on http exception.
   */
  public InputStream getInputStream(URL url) throws IOException {
    // A timeout of -1 keeps the client and timeouts already in place.
    return getInputStream( url, true, -1);
  }

  /**
   * Retrieves web content from url. Uses timeouts set by using {@link #setTimeouts(int)}
   * @param url {@link URL} to retrieve content from.
   * @param use_cache content is taken from cache when true and already cached
   * @return {@link InputStream} from http url
   * @throws IOException on http exception.
   */
  public InputStream getInputStream(URL url, boolean use_cache) throws IOException {
    return getInputStream( url, use_cache, -1);
  }

  /**
   * Retrieves web content from url. Uses the cache.
   * @param url {@link URL} to retrieve content from.
   * @param timeout Connection and socket timeout for this connection. Overrides
   * previously set timeout settings using {@link #setTimeouts(int)}
   * @return {@link InputStream} from http url
   * @throws IOException on http exception.
   */
  public InputStream getInputStream(URL url, int timeout) throws IOException {
    return getInputStream( url, true, timeout);
  }

  /**
   * Retrieves web content from url.
   * @param url {@link URL} to retrieve content from.
   * @param use_cache content is taken from cache when true and already cached
   * @param timeout Connection and socket timeout for this connection. Overrides
   * previously set timeout settings using {@link #setTimeouts(int)}
   * @return {@link InputStream} from http url
   * @throws IOException on http exception.
   */
  public InputStream getInputStream(URL url, boolean use_cache, int timeout) throws IOException {
    // Only http and https go through HttpClient and the cache; other protocols are opened
    // directly, with no caching and no timeout.
    if( isRemoteProtocol(url) ){
      return getHttpInputStream(url, use_cache, timeout);
    } else {
      return url.openStream();
    }
  }

  private InputStream getHttpInputStream(URL url, boolean use_cache, int timeout) throws IOException {
    // A hit returns a new stream over the same cached array, so each caller reads from the start.
    if(use_cache && _cache.containsKey( url.toString() )){
      byte[] cached = _cache.get( url.toString() );
      return new ByteArrayInputStream( cached );
    } else {
      // This rebuilds the shared client, so the timeout stays in effect for calls after this one.
      if (timeout != -1){
        setTimeouts( timeout );
      }
      HttpUriRequest httpGet = new HttpGet(url.toString());
      // The body is read fully before the response closes, so the returned stream does not need
      // the connection.
      try(CloseableHttpResponse httpResponse = _client.execute( httpGet )){
        int status = httpResponse.getStatusLine().getStatusCode();
        // Non-2xx statuses throw, and nothing is cached for them.
        if(status < 200 || status >= 300) {
          throw new IOException(url.toString() + " returned HTTP status " + status);
        }
        byte[] response = EntityUtils.toByteArray( httpResponse.getEntity() );
        if(response == null) {
          throw new IOException(url.toString() + " returned a null response body");
        }
        // This is stored even when use_cache is false, so a later cached call sees the newest
        // body.
        _cache.put( url.toString(), response );
        return new ByteArrayInputStream( response );
      }
    }
  }

  public void clearCache() {
    _cache.clear();
  }

  public void clearCache(URL url) {
    _cache.remove( url.toString() );
  }

  static boolean isRemoteProtocol(URL url) {
    String sProtocol = url.getProtocol();
    if( !HTTP.equals( sProtocol )
     && !HTTPS.equals( sProtocol ) ){
      return false;
    }else {
      return true;
    }
  }

}
