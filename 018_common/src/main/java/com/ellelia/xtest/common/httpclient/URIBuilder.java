package com.ellelia.xtest.common.httpclient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builder of URIs (scheme, host, port, path, query parameters), as the one of Apache HttpClient.
 */
public class URIBuilder extends org.apache.http.client.utils.URIBuilder {

  /**
   * Adds no behavior; every constructor passes straight to the Apache builder.
   */
  public URIBuilder() {
    super();
  }

  public URIBuilder( String sUri ) throws URISyntaxException {
    super( sUri );
  }

  public URIBuilder( URI uri ) {
    super( uri );
  }
}
