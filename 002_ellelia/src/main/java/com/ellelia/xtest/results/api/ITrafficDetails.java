package com.ellelia.xtest.results.api;

/**
 * The request and response of a functional test.
 */
public interface ITrafficDetails {

  /**
   * Times are boxed Long and can therefore be null, unlike a primitive long.
   */
  public Long getRequestTime();

  public String getRequestHeader();

  public String getRequestBody();

  public String getRequestMIMEType();

  public Long getResponseTime();

  public String getResponseHeader();

  public String getResponseBody();

  public String getResponseMIMEType();

}
