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
 * Executor for DTP that adds OAuth token to request and retries with a fresh token if the initial request fails
 * with an authorization error.
 */
public class OidcExecutor implements IExecutor
{
  /**
   * Both fields are set only in the constructor and are expected to be non-null.
   */
  private IOidcService _oidcService = null;
  private IExecutor _executor = null;
  private static final String AUTHORIZATION = "Authorization";

  /**
   * Constructor. Instance IOidcService passed to this constructor must already be prepared for use
   * (host, realm, etc. must be set) by the caller.
   * 
   * @param executor Executor that request is wrapped into.
   * @param oidcService IOidcService used to obtain OAuth token.
   */
  OidcExecutor( IExecutor executor, IOidcService oidcService )
  {
    _oidcService = oidcService;
    _executor = executor;
  }

  @Override
  public Future<ResponseContent> executeAsync( Request request, ResponseHandler<ResponseContent> handler )
  {
    // Asynchronous requests get the bearer token and the authorization error check, without a retry.
    try {
      addTokenToRequest( request );
    } catch( IOException e ) {
      return CompletableFuture.failedFuture( e );
    }
    return _executor.executeAsync( request, new ResponseHandlerWrapper( handler ) );
  }

  @Override
  public void auth( String user, String password )
  {
    _executor.auth( user, password );
  }

  @Override
  public void authPreemtive( HttpHost host )
  {
    _executor.authPreemtive( host );
  }

  @Override
  public ResponseContent execute( Request request, ResponseHandler<ResponseContent> handler ) throws IOException
  {
    // The token is fetched before every attempt, so a retry can use a token the service has
    // renewed since the first try.
    addTokenToRequest( request );
    try {
      return _executor.execute( request, new ResponseHandlerWrapper( handler ) );
    } catch( OidcResponseException ore ) {
      // The header is replaced with a fresh token rather than added again.
      addTokenToRequest( request );
      return _executor.execute( request, new ResponseHandlerWrapper( handler ) );
    }
  }

  /**
   * Every OIDC failure becomes an OidcResponseException, so a token failure on the first attempt
   * also leads to one retry.
   */
  private void addTokenToRequest( Request request ) throws IOException
  {
    try {
      String accessToken = _oidcService.getAccessToken();
      request.setHeader( AUTHORIZATION, "Bearer " + accessToken );
    } catch( OidcInvalidCredentialsException e ) {
      Logger.getLogger().debug( "Unable to add access token to request beacause of invalid credentials: " + e );
      throw new OidcResponseException( e.getLocalizedMessage(), e );
    } catch( OidcInvalidArgumentsException e ) {
      Logger.getLogger().debug( "Unable to add access token to request beacause of invalid arguments: " + e );
      throw new OidcResponseException( e.getLocalizedMessage(), e );
    } catch( OidcException e ) {
      Logger.getLogger().debug( "Unable to add access token to request: " + e );
      // Other OIDC failures use a fixed message instead of the underlying exception's text.
      throw new OidcResponseException( Messages.ACCESS_TOKEN_UNAVAILABLE, e );
    }

  }

  private static class ResponseHandlerWrapper implements ResponseHandler<ResponseContent>
  {
    private ResponseHandler<ResponseContent> _handler = null;

    private ResponseHandlerWrapper( ResponseHandler<ResponseContent> handler )
    {
      _handler = handler;
    }

    @Override
    public ResponseContent handleResponse( HttpResponse response ) throws ClientProtocolException, IOException
    {
      // Runs before the caller's handler, so an authorization error response raises an exception
      // and the caller's handler never sees it.
      OidcUtil.handleDTPAuthorizationErrorResponse( response );

      return _handler.handleResponse( response );
    }

  }
}
