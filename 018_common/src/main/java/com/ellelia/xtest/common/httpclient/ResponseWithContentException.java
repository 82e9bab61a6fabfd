/*
 * An HTTP error exception that keeps the response content and request URI along with the status
 * code, so a catcher can see what the server returned and for which request.
 */
package com.ellelia.xtest.common.httpclient;

import java.net.URI;

import org.apache.http.client.HttpResponseException;

public final class ResponseWithContentException extends HttpResponseException {

  private static final long serialVersionUID = -419207194615475081L;

  /**
   * Package-private, so only code in this package can create it.
   */
  ResponseWithContentException( final int statusCode, final String sReason,
                            ResponseContent content, URI requestUri) {
    super( statusCode, sReason );
    _content = content;
    _requestUri = requestUri;
  }

  /**
   * {@inheritDoc}<p>
   * Returns {@link HttpResponseException#getMessage} which reason is appended by "on URI".
   */
  @Override
  public String getMessage() {
    return super.getMessage() + " on " + _requestUri;
  }

  /**
   * Same value as getStatusCode, under a shorter name.
   */
  public int getCode() {
    return super.getStatusCode();
  }

  public ResponseContent getResponseContent() {
    return _content;
  }

  public URI getRequestUri() {
    return _requestUri;
  }

  private final ResponseContent _content;
  private final URI _requestUri;
}
