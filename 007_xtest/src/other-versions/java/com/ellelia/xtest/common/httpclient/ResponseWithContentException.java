/*
 * Carries the HTTP status code of a failed request together with its response body and the request
 * URI, and appends that URI to the exception message.
 */
package com.ellelia.xtest.common.httpclient;

import java.net.URI;

import org.apache.http.client.HttpResponseException;

public final class ResponseWithContentException extends HttpResponseException {
  private static final long serialVersionUID = -419207194615475081L;
  private final ResponseContent _content;
  private final URI _requestUri;
  
  public ResponseWithContentException(int statusCode, String sReason, ResponseContent content, URI requestUri) {
    super(statusCode, sReason);
    _content = content;
    _requestUri = requestUri;
  }

  @Override
  public String getMessage() {
    // Appends the request URI, so the reason becomes, for example, "Not Found on /items".
    return super.getMessage() + " on " + _requestUri;
  }
  
  public int getCode() {
    return super.getStatusCode();
  }

  /**
   * Get response content.
   * @return response content
   */
  public ResponseContent getResponseContent() {
    return _content;
  }
  
  /**
   * Get request URI.
   * @return request URI
   */
  public URI getRequestUri() {
    return _requestUri;
  }
  
}
