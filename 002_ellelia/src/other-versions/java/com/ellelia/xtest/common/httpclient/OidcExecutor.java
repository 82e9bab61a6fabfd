/*
 * Wraps another IExecutor so every request carries a Bearer token from IOidcService, and every
 * response passes an OidcUtil authorization check before the caller's handler sees it. Synchronous
 * calls retry once with a freshly fetched token when the wrapped call throws
 * OidcResponseException; asynchronous calls do not retry. Credential calls pass straight through
 * to the wrapped executor.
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

public class OidcExecutor implements IExecutor {

   private IOidcService _oidcService = null;
   private IExecutor _executor = null;

   private static final String AUTHORIZATION = "Authorization";

   OidcExecutor( IExecutor executor, IOidcService oidcService ) {
      _oidcService = oidcService;
      _executor = executor;
   }

   @Override
   public Future<ResponseContent> executeAsync( Request request,
                                                ResponseHandler<ResponseContent> handler ) {
      // A failure to obtain a token is reported through an already failed Future instead of being
      // thrown, so async callers see it only when they read the result.
      try {
         addTokenToRequest( request );
      } catch( IOException e ) {
         return CompletableFuture.failedFuture( e );
      }
      return _executor.executeAsync( request, new ResponseHandlerWrapper( handler ) );
   }

   @Override
   public void auth( String user, String pass ) {
      _executor.auth( user, pass );
   }

   @Override
   public void authPreemtive( HttpHost proxy ) {
      _executor.authPreemtive( proxy );
   }

   @Override
   public ResponseContent execute( Request request, ResponseHandler<ResponseContent> handler )
      throws IOException {
      // A token failure here is thrown before the try block, so it is not retried.
      addTokenToRequest( request );
      try {
         return _executor.execute( request, new ResponseHandlerWrapper( handler ) );
      } catch( OidcResponseException e ) { // do it again - token could have been expired
         // setHeader replaces the earlier Authorization header rather than adding a second one.
         // The service is asked again in case the old token expired, and a second failure
         // propagates to the caller.
         addTokenToRequest( request );
         return _executor.execute( request, new ResponseHandlerWrapper( handler ) );
      }
   }

   /**
    * Turns each OidcException from the service into OidcResponseException. The credential and
    * argument cases keep the original message, any other case uses a fixed message, and each is
    * logged at debug level first.
    */
   private void addTokenToRequest( Request request ) throws IOException {
      try {
         String accessToken = _oidcService.getAccessToken();
         request.setHeader( AUTHORIZATION, "Bearer " + accessToken );
      } catch( OidcInvalidCredentialsException e ) {
         Logger.getLogger()
            .debug( "Unable to add access token to request beacause of invalid credentials: " + e );
         throw new OidcResponseException( e.getLocalizedMessage(), e );
      } catch( OidcInvalidArgumentsException e ) {
         Logger.getLogger()
            .debug( "Unable to add access token to request beacause of invalid arguments: " + e );
         throw new OidcResponseException( e.getLocalizedMessage(), e );
      } catch( OidcException e ) {
         Logger.getLogger().debug( "Unable to add access token to request: " + e );
         throw new OidcResponseException( Messages.ACCESS_TOKEN_UNAVAILABLE, e );
      }
   }

   private static class ResponseHandlerWrapper implements ResponseHandler<ResponseContent> {

      private ResponseHandler<ResponseContent> _handler = null;

      private ResponseHandlerWrapper( ResponseHandler<ResponseContent> handler ) {
         _handler = handler;
      }

      @Override
      public ResponseContent handleResponse( HttpResponse httpResponse )
         throws ClientProtocolException,
            IOException {
         // The OidcUtil check runs first, so whatever it does with an authorization error response
         // happens before the caller's handler reads the response.
         OidcUtil.handleDTPAuthorizationErrorResponse( httpResponse );
         return _handler.handleResponse( httpResponse );
      }
   }
}
