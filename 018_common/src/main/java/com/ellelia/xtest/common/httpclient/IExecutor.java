package com.ellelia.xtest.common.httpclient;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;

/**
 * Wrapper for {@link org.apache.http.client.fluent.Executor}
 *
 */
public interface IExecutor {

  /**
   * Registers credentials for challenge-based authentication only. Use authPreemtive to send them
   * on the first request.
   */
  void auth( String username, String password );
  /**
   * Makes Basic authentication preemptive for the given host, so credentials go out without
   * waiting for a challenge.
   */
  void authPreemtive(HttpHost httpHost);

  /**
   * Execute http request
   * @param request Http request
   * @param rh Response handler to consume response<br>
   * <b>WARNING:</b> should return <i>T</i> type must be the same as used in {@link #executeAsync(Request, ResponseHandler)} rh.
   * @return result of response handler
   * @throws ClientProtocolException if the response status code is unexpected, or for HTTP protocol violations (from ({@link org.apache.http.client.fluent.Executor#execute(Request)})).
   * @throws IOException - if response was canceled (from ({@link org.apache.http.client.fluent.Executor#execute(Request)})).
   */
  ResponseContent execute( Request request, ResponseHandler<ResponseContent> rh ) throws ClientProtocolException, IOException;

  /**
   * <b>WARNING:</b> The Response Handler must be the same type as in {@link #execute(Request, ResponseHandler)}
   * @param request Http request
   * @param rh Response handler to consume response
   * @return the result of the execution of the content handler
   */
  Future<ResponseContent> executeAsync( Request request, ResponseHandler<ResponseContent> rh );
}
