package com.ellelia.xtest.common.salesforce;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts JSON to one endpoint of the activation service and gives the body of the answer.
 */
public class SalesforceRestClient {

  private final String _sProtocol;
  private final String _sHost;
  private final int _port;
  private final String _sPath;
  /**
   * A value of -1 leaves the timeout to the HTTP client's default.
   */
  private int _connectionTimeout = -1;
  private int _socketTimeout = -1;

  public SalesforceRestClient( String sProtocol, String sHost, int port, String sPath ) {
    _sProtocol = sProtocol;
    _sHost = sHost;
    _port = port;
    _sPath = sPath;
  }

  public void setConnectionTimeout( int timeoutMillis ) {
    _connectionTimeout = timeoutMillis;
  }

  public void setSocketTimeout( int timeoutMillis ) {
    _socketTimeout = timeoutMillis;
  }

  /**
   * Posts the JSON text.
   * @return the body of the answer (also for an error status, which the body explains), or
   * <code>null</code> if the service cannot be reached
   */
  public String post( String sJson ) {
    RequestConfig config = RequestConfig.custom().setConnectTimeout( _connectionTimeout )
      .setSocketTimeout( _socketTimeout ).build();
    // A new client is built for each call and closed on return. useSystemProperties makes it
    // follow the JVM proxy and TLS settings.
    try( CloseableHttpClient client = HttpClients.custom().useSystemProperties().setDefaultRequestConfig( config ).build() ) {
      // This URI constructor quotes illegal characters, so the host and path need not be encoded
      // beforehand.
      HttpPost request = new HttpPost( new URI( _sProtocol, null, _sHost, _port, _sPath, null, null ) );
      request.setEntity( new StringEntity( sJson, ContentType.APPLICATION_JSON ) );
      try( CloseableHttpResponse response = client.execute( request ) ) {
        HttpEntity entity = response.getEntity();
        // UTF-8 is used only when the answer declares no charset of its own.
        String sBody = (entity == null) ? null : EntityUtils.toString( entity, StandardCharsets.UTF_8 );
        // Error statuses are only logged. The body is still returned for the caller to read.
        if( response.getStatusLine().getStatusCode() >= 300 ) {
          Logger.getLogger().warn( "Activation service answered " + response.getStatusLine() );
        }
        return sBody;
      }
    } catch( IOException | URISyntaxException e ) {
      // A malformed URI and a network failure both end in null. An error status does not.
      Logger.getLogger().warn( "Cannot reach the activation service at " + _sHost, e );
      return null;
    }
  }
}
