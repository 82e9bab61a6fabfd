/*
 * Sends a string payload as an HTTP POST through the Apache asynchronous client and hands the
 * response to a consumer supplied by the caller, then blocks until that consumer's Boolean result
 * arrives. postPayloadStream builds a new client on each call and routes it through a proxy when
 * the proxy settings service supplies one. It also starts a helper thread that polls the progress
 * monitor and aborts the request when it is cancelled. Each instance reads its timeouts once from
 * the global service settings, falling back to the static defaults, and every failure reaches the
 * caller as an IOException.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.ServiceGlobalSettingsUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.collections.UMap;
import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;

public class XRestStreamClient {

  /**
   * Returned by getApiURI; postPayloadStream takes its target as a parameter and does not read
   * this field.
   */
  private final URI                 _apiURI;
  /**
   * Whole seconds that postPayloadStream waits on the response future; the default is 15 * 60 =
   * 900 s.
   */
  private final int                 _operationTimeoutSeconds = ServiceGlobalSettingsUtil.
                                                               getWSOperationTimeout(_DEFAULT_OPERATION_TIMEOUT);
  /**
   * The settings hold seconds and this field holds milliseconds, so a 20 s value becomes 20 * 1000
   * = 20000 ms. It is not final so that setSocketTimeout can replace it for later calls.
   */
  private int                       _socketTimeoutMillis     = ServiceGlobalSettingsUtil.
                                                               getWSSocketTimeout(_DEFAULT_READ_TIMEOUT).intValue() * 1000;
  private final int                 _connectionTimeoutMillis = ServiceGlobalSettingsUtil.
                                                               getWSConnectionTimeout(_DEFAULT_CONNECT_TIMEOUT).intValue() * 1000;

  public XRestStreamClient( URI endpointURI ) {
    _apiURI = endpointURI;
  }

  /**
   * Returns the Boolean produced by the consumer. The whole call blocks for at most the operation
   * timeout, while the connect and socket timeouts limit single I/O steps within that window.
   */
  protected Boolean postPayloadStream( URI endpointUri, String sPayload, ContentTypes contentType, Map<String, String> headers,
                                        final AbstractXtestAsyncResponseConsumer consumer, final IProgressMonitor monitor ) throws IOException {
    final HttpAsyncClientBuilder builder = HttpAsyncClients.custom();
    final HttpPost postRequest = new HttpPost( endpointUri );
    final RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout( _connectionTimeoutMillis ).
                                                               setSocketTimeout( _socketTimeoutMillis );

    // The proxy service may be absent, or may return no proxy for this URI, and then the request
    // goes out directly.
    IProxySettingsProviderService proxySettingsProvider = ServiceUtil.getService( IProxySettingsProviderService.class );
    IProxyInfo proxyInfo = null;
    if( proxySettingsProvider != null ) {
      proxyInfo = proxySettingsProvider.getProxy( endpointUri );
    }
    if( proxyInfo != null ) {
      HttpHost proxyHost = new HttpHost( proxyInfo.getHost(), proxyInfo.getPort() );
      DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner( proxyHost );
      builder.setRoutePlanner( routePlanner );
      // The credentials are scoped to the proxy host and port only, so they are offered to the
      // proxy and not to the target server.
      if( proxyInfo.isAuthenticated() ) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials( new AuthScope( proxyHost.getHostName(), proxyHost.getPort() ),
                                        new UsernamePasswordCredentials( proxyInfo.getUsername(), proxyInfo.getPassword() ) );
        builder.setDefaultCredentialsProvider( credsProvider );
      }
      requestConfig.setProxy( proxyHost );
    }
    postRequest.setConfig( requestConfig.build() );
    postRequest.setEntity( new StringEntity( sPayload, contentType.getType() ) );
    // setHeader replaces any header of the same name that is already on the request.
    if( UMap.isNonEmpty( headers ) ) {
      for( Map.Entry<String, String> entry : headers.entrySet() ) {
        postRequest.setHeader( entry.getKey(), entry.getValue() );
      }
    }
    final HttpAsyncRequestProducer producer = HttpAsyncMethods.create( postRequest );
    // The client is started before execute, and the finally block closes it whichever way the call
    // ends.
    final CloseableHttpAsyncClient httpclient = builder.build();
    httpclient.start();
    final Future<Boolean> future = httpclient.execute( producer, consumer, null );
    // check cancelation and abort if required
    new Thread( new SafeRunnable() {

      @Override
      public void runImpl() {
        // Polls every 100 ms until the request finishes; after a cancel it keeps looping until the
        // cancelled future reports done. Nothing joins this thread.
        while( !future.isDone() ) {
          if( monitor.isCanceled() ) {
            try {
              // A failure to close the consumer is ignored, so the future is still cancelled.
              consumer.close();
            } catch( IOException e ) {
              //NOP
            }
            future.cancel( true );
          }
          try {
            Thread.sleep( 100 );
          } catch( InterruptedException ie ) {
            // Restores the interrupt flag instead of discarding it.
            Thread.currentThread().interrupt();
          }
        }
      }
    } ).start();

    try {
      return future.get( _operationTimeoutSeconds, TimeUnit.SECONDS );
    } catch( ExecutionException e ) {
      Logger.getLogger().error( e );
      Throwable cause = e.getCause();
      // An IOException from the request is rethrown as it is; any other cause is wrapped in a new
      // IOException that carries only the message.
      if( cause instanceof IOException ) {
        throw(IOException) cause;
      } else {
        throw new IOException( e.getLocalizedMessage() );
      }
    } catch( InterruptedException e ) {
      Logger.getLogger().error( e );
      throw new IOException( e.getLocalizedMessage() );
    } catch( TimeoutException ex ) {
      Logger.getLogger().warn( new StringBuilder( "Timeout on execute request exceeded:" ).
                                 append( _operationTimeoutSeconds ).append( " [s]" ).toString() );
      Logger.getLogger().error( ex );
      throw new IOException( ex.getLocalizedMessage() );
    } finally {
      // Runs after success, failure and timeout alike, which also ends a request that is still
      // running after a timeout.
      httpclient.close();
    }
  }

  /**
   * Get the API URI.
   */
  public URI getApiURI() {
    return _apiURI;
  }

  /**
   * Stores the value as given and treats it as milliseconds; unlike the default taken from the
   * settings, it is not multiplied by 1000.
   */
  public void setSocketTimeout( int timeout ) {
    _socketTimeoutMillis = timeout;
  }

  /**
   * Defaults in seconds, larger in command-line mode (30 against 5 to connect, 60 against 20 to
   * read). These static fields are set when the class loads, before any instance initializer reads
   * them.
   */
  private static final int _DEFAULT_CONNECT_TIMEOUT   = UApplication.isCommandLineMode() ? 30 : 5;
  private static final int _DEFAULT_READ_TIMEOUT      = UApplication.isCommandLineMode() ? 60 : 20;
  private static final int _DEFAULT_OPERATION_TIMEOUT = 15 * 60;
}
