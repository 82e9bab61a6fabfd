package com.ellelia.xtest.common.httpclient;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * Reads the whole body of a response with its content type and headers. A status of 300 or more
 * is thrown as {@link ResponseWithContentException}, with the body the server sent.
 */
class ResponseContentHandlerImpl implements ResponseHandler<ResponseContent> {

  private final URI _requestUri;

  ResponseContentHandlerImpl( URI requestUri ) {
    _requestUri = requestUri;
  }

  @Override
  public ResponseContent handleResponse( HttpResponse response ) throws IOException {
    StatusLine statusLine = response.getStatusLine();
    HttpEntity entity = response.getEntity();
    ResponseContent content;
    // A response without a body still gives content, with no bytes and typed as binary.
    if( entity == null ) {
      content = new ResponseContent( new byte[0], ContentType.DEFAULT_BINARY, response.getAllHeaders() );
    } else {
      // The body is read fully before the status is checked, so an error still carries what the
      // server sent.
      content = new ResponseContent( EntityUtils.toByteArray( entity ), ContentType.getOrDefault( entity ),
                                     response.getAllHeaders() );
    }
    // A 3xx status counts as an error too, not only 4xx and 5xx.
    if( statusLine.getStatusCode() >= 300 ) {
      throw new ResponseWithContentException( statusLine.getStatusCode(), statusLine.getReasonPhrase(), content,
                                              _requestUri );
    }
    return content;
  }
}
