/*
 * Sends GET, PUT, DELETE and POST requests to endpoints resolved under a base API URI through an
 * executor made by createExecutor, wrapped by OidcExecutor when an enabled OIDC service is given.
 * Each request method first adds the mandatory parameters (to the query, a form or a multipart
 * body), then builds a fluent Request whose socket timeout depends on TimeoutCategory, and hands
 * it to executeRequest. That method either waits on an asynchronous future up to the operation
 * timeout or runs synchronously under a profiler meter. Timeouts are read once from global
 * settings at construction, and most public paths turn a TimeoutException into an IOException.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.ServiceGlobalSettingsUtil;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.collections.UMap;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

/**
 * Allows to connect with REST APIs.
 */
public class XRestClient
{
   /**
    * Base for getEndpointURI; its path also keys the profiler meter used by executeRequest.
    */
   protected final URI _apiURI;
   private final IExecutor _executor;
   /**
    * Ordered list of name/value pairs; duplicates are kept, so each pair added is sent with every
    * request.
    */
   private final List<TwoString> _mandatoryParams;
   /**
    * Milliseconds; mutable through setSocketTimeout and read each time a request is built.
    */
   private int _socketTimeoutMillis;
   private final int _socketLongTimeoutMillis;
   private int _connectionTimeoutMillis;
   /**
    * Seconds, used only by the asynchronous branch of executeRequest.
    */
   private final int _operationTimeoutSeconds;
   /**
    * Read once in the constructor, so changing the setting later does not affect an existing
    * client.
    */
   private final boolean _bAsyncExecution;

   /**
    * Values are in seconds and depend on the application mode when the class is loaded.
    */
   private static final int DEFAULT_CONNECT_TIMEOUT = UApplication.isCommandLineMode() ?  30 :  5; // 30 sec in CLI, 5 sec in GUI
   private static final int DEFAULT_READ_TIMEOUT = UApplication.isCommandLineMode() ?   60 : 20; // 1 min in CLI, 20 sec in GUI
   /**
    * Long read timeout: 8 * 60 = 480 s in command-line mode, 15 * 20 = 300 s in GUI mode.
    */
   private static final int DEFAULT_READ_LONG_TIMEOUT = UApplication.isCommandLineMode() ? 8 * DEFAULT_READ_TIMEOUT : 15 * DEFAULT_READ_TIMEOUT;
   private static final int _DEFAULT_OPERATION_TIMEOUT = 15 * 60; // seconds

   public static final char SEPARATOR_CHAR = '/';
   public static final String SEPARATOR = String.valueOf( SEPARATOR_CHAR );
   /**
    * Returned by normalizePath for null or blank input, giving the base URI no path.
    */
   private static final String EMPTY_PATH = "";

   public static enum TimeoutCategory {
         NORMAL, LONG
   }

   public XRestClient( String sScheme, String sHost, int nPortNo, String sPath, IOidcService openIDConnectService )
   {
      // buildApiURI gives the path a leading and a trailing separator, so a path of "api/v1"
      // becomes "/api/v1/".
      this( buildApiURI( sScheme, sHost, nPortNo, sPath ), openIDConnectService );
   }

   public XRestClient( URI endpointURI, IOidcService openIDConnectService ) {
      // The settings are in seconds and become milliseconds here; with the CLI default of 60 this
      // gives 60000 ms.
      _socketTimeoutMillis = ServiceGlobalSettingsUtil.getWSSocketTimeout( DEFAULT_READ_TIMEOUT ) * 1000;
      _socketLongTimeoutMillis = ServiceGlobalSettingsUtil.getWSLongSocketTimeout( DEFAULT_READ_LONG_TIMEOUT ) * 1000;
      _connectionTimeoutMillis = ServiceGlobalSettingsUtil.getWSConnectionTimeout( DEFAULT_CONNECT_TIMEOUT ) * 1000;
      // Left in seconds because executeRequest passes it to Future.get with TimeUnit.SECONDS.
      _operationTimeoutSeconds = ServiceGlobalSettingsUtil.getWSOperationTimeout( _DEFAULT_OPERATION_TIMEOUT );
      _bAsyncExecution = ServiceGlobalSettingsUtil.getAsyncRESTAccess( false );
      _mandatoryParams = new ArrayList<>();
      _apiURI = endpointURI;
      // Runs last, after every field above is set; an overriding subclass method still runs before
      // the subclass's own constructor body.
      _executor = createExecutor(endpointURI, openIDConnectService);
   }


   /**
    * Parameter that will be always added to request while processing.
    *
    * @param sParam parameter name
    * @param sValue parameter value
    */
   public void addMandatoryParam( String sParam, String sValue )
   {
      // Appends even when the name is already present, so the parameter is then sent twice.
      _mandatoryParams.add( new TwoString( sParam, sValue ) );
   }

   public void removeMandatoryParam(String param) {
      // Null or empty names are ignored rather than matched.
      if (UString.isEmpty(param)) {
         return;
      }
      Iterator<TwoString> iter = _mandatoryParams.listIterator();
      while (iter.hasNext()) {
         TwoString entry = iter.next();
         // Every entry with this name is removed, not only the first, because the loop continues
         // after a removal.
         if (param.equals(entry.getFirstString())){
            iter.remove();
         }
      }
   }

   /**
    * Passes authentication credentials to the request executor.
    *
    * @param sUserName user name
    * @param sPassword password
    */
   public void auth( String sUserName, String sPassword )
   {
      // With an OIDC service enabled, this reaches the OidcExecutor wrapper rather than the inner
      // HTTPS executor.
      _executor.auth( sUserName, sPassword );
   }

   /**
    * Enables preemptive authentication for the given host.
    *
    * @param host matching host where credentials should be attached from the first attempt.
    */
   public void authPreemptive( HttpHost host )
   {
      // Calls the executor method under its name as it stands, authPreemtive.
      _executor.authPreemtive( host );
   }

   public void setSocketTimeout( int timeout )
   {
      // Stored as given and applied as milliseconds to requests built afterwards; the long socket
      // timeout is not changed.
      _socketTimeoutMillis = timeout;
   }

   public void setConnectionTimeout( int timeout )
   {
      // Also stored as given and used as milliseconds by every create*Request method.
      _connectionTimeoutMillis = timeout;
   }

   protected IExecutor createExecutor( URI uri, IOidcService oidcService )
   {
      // A null service and a disabled one both fall through to the plain HTTPS executor; the
      // disabled case is only logged.
      if( oidcService != null ) {
         if( oidcService.isEnabled() ) {
            return new OidcExecutor( HttpsExecutorFactory.httpsTrustAllExecutor( uri ), oidcService );
         } else {
            Logger.getLogger().debug( "Oidc service is disabled" );
         }
      }
      return HttpsExecutorFactory.httpsTrustAllExecutor( uri );
   }

   protected int getOperationTimeout()
   {
      return _operationTimeoutSeconds;
   }

   protected String getString( URI endpointUri ) throws IOException
   {
      return getString( endpointUri, TimeoutCategory.NORMAL );
   }

   protected String getString( URI endpointUri, TimeoutCategory timeoutCategory ) throws IOException
   {
      // Mandatory parameters are appended to the query before the request is built, so they reach
      // the server with every GET.
      URI uri = decorateEndpointURI( endpointUri );
      Request request = createGetRequest( uri, timeoutCategory );
      ResponseContent content;
      try {
         content = executeRequest( request, uri );
      } catch( TimeoutException e ) {
         // Anonymous IOException with no message whose getCause returns the TimeoutException, so
         // callers can still inspect the timeout; getBytes and the others keep only its message.
         throw new IOException() {
            @Override
            public Throwable getCause()
            {
               return e;
            }
         };
      }

      return content.asString();
   }

   protected String getString( URI endpointUri, TimeoutCategory timeoutCategory, Map<String,String> headers ) throws IOException
   {
      URI uri = decorateEndpointURI( endpointUri );
      Request request = createGetRequest( uri, timeoutCategory );
      // The headers map must be non-null here, since addHeaders iterates it directly without the
      // emptiness check postPayload does.
      addHeaders(request, headers);
      ResponseContent content;
      try {
         content = executeRequest( request, uri );
      } catch( TimeoutException e ) {
         throw new IOException() {
            @Override
            public Throwable getCause()
            {
               return e;
            }
         };
      }

      return content.asString();
   }

   private ResponseContent executeRequest( Request request, URI uri ) throws IOException, TimeoutException
   {
      Logger.getLogger().debug( "Executing request: " + " URI: " + uri + ", RestClient: " + this.toString() );
      // A new handler is bound to this URI for each request.
      ResponseContentHandlerImpl responseContentHandler = new ResponseContentHandlerImpl( uri );
      return executeRequest( request, responseContentHandler );
   }

   protected static IOidcService getOpenIDConnectService( IParasoftServiceContext context )
   {
      if( context == null ) {
         return null;
      } else {
         // A null context yields a null service, which makes createExecutor choose the plain
         // executor.
         return ServiceUtil.getService( IOidcService.class, context );
      }
   }

   /**
    * Executes the request asynchronously with the operation timeout when async access is enabled,
    * otherwise synchronously and measured by the profiler.
    */
   private ResponseContent executeRequest( Request request, ResponseContentHandlerImpl responseContentHandler ) throws TimeoutException, IOException
   {
      // The meter is fetched for both branches but started and stopped only in the synchronous
      // one.
      final PerformanceMeter meter = XRestProfiler.getRequestMeter( _apiURI );
      if( _bAsyncExecution ) {
         Future<ResponseContent> future = _executor.executeAsync( request, responseContentHandler );
         try {
            // Blocks for at most the operation timeout, 15 * 60 = 900 seconds by default, before
            // TimeoutException is logged and rethrown.
            return future.get( _operationTimeoutSeconds, TimeUnit.SECONDS );
         } catch( TimeoutException ex ) {
            Logger.getLogger().warn( "Timeout on execute request exceeded:" + _operationTimeoutSeconds + " [s]" );
            throw ex;
         } catch( ExecutionException ex ) {
            // HTTP error responses are unwrapped and rethrown as their own type, so callers can
            // tell status failures from other I/O errors.
            if( ex.getCause() instanceof HttpResponseException ) {
               throw (HttpResponseException)ex.getCause();
            }
            Logger.getLogger().error( ex );
            // Other execution failures are logged and reduced to an IOException carrying only the
            // message.
            throw new IOException( ex.getLocalizedMessage() );
         } catch( Exception ex ) {
            Logger.getLogger().warn( ex );
            throw new IOException( ex.getLocalizedMessage() );
         }
      } else {
         meter.start();
         try {
            // Runs on the calling thread; the finally block stops the meter whether the request
            // succeeds or throws.
            return _executor.execute( request, responseContentHandler );
         } finally {
            meter.stop();
         }
      }
   }

   protected byte[] getBytes( URI endpointUri ) throws IOException
   {
      return getBytes( endpointUri, TimeoutCategory.NORMAL );
   }

   /**
    * Same flow as getString, but a timeout is logged and rethrown as an IOException that keeps
    * only the message.
    */
   protected byte[] getBytes( URI endpointUri, TimeoutCategory timeoutCategory ) throws IOException
   {
      URI uri = decorateEndpointURI( endpointUri );
      Request request = createGetRequest( uri, timeoutCategory );
      ResponseContent content;
      try {
         content = executeRequest( request, uri );
      } catch( TimeoutException e ) {
         Logger.getLogger().error( e );
         throw new IOException( e.getLocalizedMessage() );
      }
      return content.asBytes();
   }

   protected void putBytes( URI endpointUri, byte[] ab ) throws IOException
   {
      URI uri = decorateEndpointURI( endpointUri );
      Request request = createPutRequest( uri );
      // The body is set on the request after its URI has been decorated with the mandatory
      // parameters.
      request.bodyByteArray( ab );
      try {
         executeRequest( request, uri );
      } catch( TimeoutException e ) {
         Logger.getLogger().error( e );
         throw new IOException( e.getLocalizedMessage() );
      }
   }

   protected void delete( URI endpointUri ) throws IOException
   {
      URI uri = decorateEndpointURI( endpointUri );
      Request request = createDeleteRequest( uri );
      try {
         executeRequest( request, uri );
      } catch( TimeoutException e ) {
         Logger.getLogger().error( e );
         throw new IOException( e.getLocalizedMessage() );
      }
   }

   protected ResponseContent postMultipart( URI endpointUri, MultipartEntryBuilder multipart ) throws IOException, TimeoutException
   {
      // Mandatory parameters go in as text parts of the body rather than into the query, and the
      // URI is used without decoration.
      decorateMultipart( multipart );
      Request request = createPostRequest( endpointUri );
      request.body( multipart.build() );

      Logger.getLogger().debug( "Starting XRestClient.postMultipart to " + endpointUri );
      try {
         // Unlike the other request methods, a TimeoutException is passed on to the caller here.
         return executeRequest( request, endpointUri );
      } finally {
         Logger.getLogger().debug( "Ended XRestClient.postMultipart to " + endpointUri );
      }
   }

   protected void postForm( URI endpointUri, Form form ) throws IOException
   {
      // Mandatory parameters become form fields, and the URI is left undecorated.
      decorateForm( form );
      Request request = createPostRequest( endpointUri );
      request.bodyForm( form.build() );
      try {
         executeRequest( request, endpointUri );
      } catch( TimeoutException e ) {
         Logger.getLogger().error( e );
         throw new IOException( e.getLocalizedMessage() );
      }
   }

   protected ResponseContent postPayload( URI endpointUri, String sPayload, ContentTypes contentType ) throws IOException
   {
      // The empty map makes postPayload skip adding any headers.
      return postPayload( endpointUri, sPayload, contentType, Collections.<String,String>emptyMap() );
   }

   protected ResponseContent postPayload( URI endpointUri, String sPayload, ContentTypes contentType, Map<String,String> headers  ) throws IOException
   {
      return postPayload( endpointUri, sPayload, contentType, headers, TimeoutCategory.NORMAL );
   }

   protected ResponseContent postPayload( URI endpointUri, String sPayload, ContentTypes contentType, Map<String,String> headers,
                                          TimeoutCategory timeout ) throws IOException
   {
      URI uri = decorateEndpointURI( endpointUri );
      Request request = createPostRequest( uri, timeout );
      request.bodyString( sPayload, contentType.getType() );
      // Null or empty header maps are skipped.
      if (UMap.isNonEmpty( headers )) {
         addHeaders( request, headers );
      }
      try {
         return executeRequest( request, uri );
      } catch( TimeoutException e ) {
         Logger.getLogger().error( e );
         throw new IOException( e.getLocalizedMessage() );
      }
   }

   protected ResponseContent putPayload( URI endpointUri, String sPayload, ContentTypes contentType ) throws IOException
   {
      URI uri = decorateEndpointURI( endpointUri );
      // PUT always uses the normal socket timeout; there is no long variant.
      Request request = createPutRequest( uri );
      request.bodyString( sPayload, contentType.getType() );
      try {
         return executeRequest( request, uri );
      } catch( TimeoutException e ) {
         Logger.getLogger().error( e );
         throw new IOException( e.getLocalizedMessage() );
      }
   }

   private void addHeaders( Request request, Map<String,String> headers )
   {
      for( Map.Entry<String,String> entry: headers.entrySet() ) {
         request.addHeader( entry.getKey(), entry.getValue() );
      }
   }

   protected URI getEndpointURI( URI baseURI, String... asSubPath )
   {
      // Null segments are skipped, and with no segments the base URI is returned as is.
      return resolveMethodPath( baseURI, asSubPath );
   }

   protected URI getEndpointURI( String... asSubPath )
   {
      return getEndpointURI( _apiURI, asSubPath );
   }

   protected URIBuilder getEndpointBuilder( String... asSubPath )
   {
      // Returns a builder so callers can add query parameters before building the URI.
      return new URIBuilder( getEndpointURI( asSubPath ) );
   }

   /**
    * @param exception exception carrying the response content
    * @return the "message" value of the JSON error response, or null if not available
    */
   protected static String getMessage( ResponseWithContentException exception )
   {
      ResponseContent responseContent = exception.getResponseContent();
      // Null is returned when there is no content, an empty body, or JSON that fails to parse;
      // only the parse failure is logged with the body.
      if( responseContent == null ) {
         return null;
      }

      String sJsonErrorResponse = responseContent.asString();
      if( UString.isEmpty( sJsonErrorResponse ) ) {
         Logger.getLogger().warn( "Empty exception JSON message received" );
         return null;
      }

      try {
         JSONObject response = new JSONObject( sJsonErrorResponse );
         // Parse or lookup failures land in the JSONException handler below.
         return response.getString( "message" );
      } catch( JSONException e ) {
         Logger.getLogger().error( "Error response was:" + sJsonErrorResponse, e );
      }
      return null;
   }

   private Request createGetRequest( URI uri, TimeoutCategory timeoutCategory )
   {
      Request request = Request.Get( uri );
      // LONG selects the long socket timeout, and every other category uses the normal one; the
      // connect timeout is the same for both.
      switch( timeoutCategory ){
         case LONG:
            request.socketTimeout( _socketLongTimeoutMillis );
            break;
         default:
            request.socketTimeout( _socketTimeoutMillis );
            break;
      }
      request.connectTimeout( _connectionTimeoutMillis );
      return request;
   }

   private Request createPutRequest( URI uri )
   {
      Request request = Request.Put( uri );
      request.socketTimeout( _socketTimeoutMillis );
      request.connectTimeout( _connectionTimeoutMillis );
      return request;
   }

   private Request createDeleteRequest( URI uri )
   {
      Request request = Request.Delete( uri );
      request.socketTimeout( _socketTimeoutMillis );
      request.connectTimeout( _connectionTimeoutMillis );
      return request;
   }

   private Request createPostRequest( URI uri )
   {
      return createPostRequest( uri, TimeoutCategory.NORMAL );
   }

   /**
    * Same timeout selection as createGetRequest, so callers of postPayload can ask for the long
    * read timeout.
    */
   private Request createPostRequest( URI uri, TimeoutCategory timeoutCategory ){
      Request request = Request.Post( uri );
      switch( timeoutCategory ){
         case LONG:
            request.socketTimeout( _socketLongTimeoutMillis );
            break;
         default:
            request.socketTimeout( _socketTimeoutMillis );
            break;
      }
      request.connectTimeout( _connectionTimeoutMillis );
      return request;
   }

   /**
    * Appends the mandatory parameters as query parameters to the given URI.
    */
   protected URI decorateEndpointURI( URI endpoint )
   {
      // With no mandatory parameters the endpoint is returned unchanged, without rebuilding it.
      if( _mandatoryParams.isEmpty() ) {
         return endpoint;
      }

      URIBuilder uriBuilder = new URIBuilder( endpoint );
      for( TwoString entry: _mandatoryParams ) {
         // addParameter appends, so query parameters already in the endpoint stay and a name can
         // appear twice.
         uriBuilder.addParameter( entry.getFirstString(), entry.getSecondString() );
      }

      try {
         return uriBuilder.build();

      } catch( URISyntaxException e ) {
         Logger.getLogger().error( e );
         // On a syntax error the undecorated endpoint is used, so that request goes out without
         // the mandatory parameters.
         return endpoint;
      }
   }

   private void decorateMultipart( MultipartEntryBuilder multipart )
   {
      if( _mandatoryParams.isEmpty() ) {
         return;
      }

      for( TwoString entry: _mandatoryParams ) {
         multipart.addTextBody( entry.getFirstString(), entry.getSecondString() );
      }
   }

   private void decorateForm( Form form )
   {
      if( _mandatoryParams.isEmpty() ) {
         return;
      }

      for( TwoString entry: _mandatoryParams ) {
         form.add( entry.getFirstString(), entry.getSecondString() );
      }
   }

   /**
    * Appends the non-null sub path segments to the path of the base URI.
    */
   private static URI resolveMethodPath( URI baseURI, String... asSubPath )
   {
      int elementsCount = asSubPath.length;
      // With no segments the base URI is returned unchanged.
      if( elementsCount <= 0 ) {
         return baseURI;
      }

      String sBasePath = baseURI.getPath();
      // The base and each segment get a leading separator and lose any trailing one, so they join
      // with single separators: base "/api/v1/" with "users" and "/42/" gives "/api/v1".
      StringBuilder sbPath = new StringBuilder( normalizePath( sBasePath, true, false ) );

      for( int i = 0; i < elementsCount; i++ ) {
         String sSegment = asSubPath[i];
         if( sSegment == null ) {
            continue;
         }

         // Continuing that trace, "/users" and then "/42" are appended, giving "/api/v1/users/42".
         sbPath.append( normalizePath( sSegment, true, false ) );
      }

      String sPath = sbPath.toString();
      URI uri;
      try {
         URIBuilder builder = new URIBuilder( baseURI );
         builder.setPath( sPath );
         uri = builder.build();
      } catch( URISyntaxException e ) {
         Logger.getLogger().error( "Cannot encode path " + sPath + " using non encoded version.", e );
         // Falls back to resolving the raw path against the base; since the path starts with a
         // separator it replaces the base path.
         uri = baseURI.resolve( sPath );
      }
      return uri;
   }

   private static URI buildApiURI( String sScheme, String sHost, int nPortNo, String sPath )
   {
      try {
         URIBuilder builder = new URIBuilder();
         builder.setScheme( sScheme );
         builder.setHost( sHost );
         builder.setPort( nPortNo );
         // Leading and trailing separators are forced, so "api" becomes "/api/" and a null or
         // blank path gives an empty path.
         builder.setPath( normalizePath( sPath, true, true ) );
         return builder.build();
      } catch( URISyntaxException e ) {
         // Turns the checked syntax error into an unchecked one, so the constructor that calls
         // this fails.
         throw new IllegalArgumentException( e );
      }
   }

   /**
    * Adds or removes the leading and trailing separator of the path; blank paths give an empty path.
    */
   private static String normalizePath( String sPath, boolean bSeparatorBefore, boolean bSeparatorAfter )
   {
      // Blank input returns early, so the charAt calls below always see at least one character;
      // input that is not blank is not trimmed.
      if( (sPath == null) || (sPath.trim().length() <= 0) ) {
         return EMPTY_PATH;
      }

      if( bSeparatorBefore ) {
         if( sPath.charAt( 0 ) != SEPARATOR_CHAR ) {
            sPath = SEPARATOR + sPath;
         }
      } else {
         if( sPath.charAt( 0 ) == SEPARATOR_CHAR ) {
            sPath = sPath.substring( 1 );
         }
      }

      if( bSeparatorAfter ) {
         if( sPath.charAt( sPath.length() - 1 ) != SEPARATOR_CHAR ) {
            sPath = sPath + SEPARATOR;
         }
      } else {
         // With a leading separator required and no trailing one, "/" keeps its first character
         // and then loses it here, becoming empty.
         if( sPath.charAt( sPath.length() - 1 ) == SEPARATOR_CHAR ) {
            sPath = sPath.substring( 0, sPath.length() - 1 );
         }
      }
      return sPath;
   }
}
