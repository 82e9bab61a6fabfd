/*
 * Decorates another IExecutor with OIDC bearer authorization: before each request it sets an
 * Authorization header from the OIDC service, and it wraps the caller's response handler so
 * OidcUtil inspects the response for an authorization error before the caller's handler runs.
 * Synchronous execute retries once with a freshly fetched token when OidcResponseException escapes
 * the call; executeAsync does not retry and reports a token failure as an already failed future.
 * Basic auth calls pass through to the wrapped executor unchanged.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.common.oidc.OidcInvalidArgumentsException;
import com.ellelia.xtest.common.oidc.OidcInvalidCredentialsException;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.common.oidc.OidcUtil;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;

/**
 * Adds OIDC support. After request execute check if we receive Authorization error
 */
public class OidcExecutor implements IExecutor {

  private IOidcService _oidcService= null;
  private IExecutor _executor= null;

  OidcExecutor( IExecutor executor, IOidcService oidcService ) {
    _oidcService= oidcService;
    _executor= executor;
  }

  @Override
  public Future<ResponseContent> executeAsync( Request request, ResponseHandler<ResponseContent> rh ) {
    try {
      addTokenToRequest( request );
    }
    catch( IOException e ) {
      return CompletableFuture.failedFuture( e );
    }
    return _executor.executeAsync( request, new ResponseHandlerWrapper( rh ) );
  }

  @Override
  public void auth( String username, String password ) {
    _executor.auth( username, password );
  }

  @Override
  public void authPreemtive( HttpHost httpHost ) {
    _executor.authPreemtive( httpHost );
  }

  @Override
  public ResponseContent execute( Request request, ResponseHandler<ResponseContent> rh ) throws IOException {
    // A failure fetching the token here sits outside the try, so it propagates without a retry;
    // only a failure during the request itself triggers the single retry below, whose own failure
    // propagates.
    addTokenToRequest( request );
    try {
      return _executor.execute( request, new ResponseHandlerWrapper( rh ) );
    }
    catch( OidcResponseException ore ) { // If token is invalid add new token and try again
      // setHeader replaces the earlier Authorization header, so the retry carries only the token
      // fetched now.
      addTokenToRequest( request );
      return _executor.execute( request, new ResponseHandlerWrapper( rh ) );
    }
  }

  /**
   * The two specific OIDC failures keep their localized message, while any other OidcException is
   * reported with the generic ACCESS_TOKEN_UNAVAILABLE message; each is logged at debug level and
   * rethrown as OidcResponseException.
   */
  private void addTokenToRequest( Request request ) throws IOException {
    try {
      String accessToken= _oidcService.getAccessToken();
      request.setHeader( AUTHORIZATION, "Bearer " + accessToken );
    }
    catch( OidcInvalidCredentialsException e ) {
      Logger.getLogger().debug( "Unable to add access token to request beacause of invalid credentials: " + e ); //$NON-NLS-1$
      throw new OidcResponseException( e.getLocalizedMessage(), e );
    }
    catch( OidcInvalidArgumentsException e ) {
      Logger.getLogger().debug( "Unable to add access token to request beacause of invalid arguments: " + e ); //$NON-NLS-1$
      throw new OidcResponseException( e.getLocalizedMessage(), e );
    }
    catch( OidcException e ) {
      Logger.getLogger().debug( "Unable to add access token to request: " + e ); //$NON-NLS-1$
      throw new OidcResponseException( Messages.ACCESS_TOKEN_UNAVAILABLE, e );
    }
  }



  private static class ResponseHandlerWrapper implements ResponseHandler<ResponseContent> {

    private ResponseHandler<ResponseContent> _handler= null;

    private ResponseHandlerWrapper( ResponseHandler<ResponseContent> handler ) {
      _handler= handler;
    }

    @Override
    public ResponseContent handleResponse( HttpResponse hr ) throws ClientProtocolException, IOException {
      OidcUtil.handleDTPAuthorizationErrorResponse( hr );
      return _handler.handleResponse( hr );
    }

  }

  private static final String AUTHORIZATION= "Authorization";

}
