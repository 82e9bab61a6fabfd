/*
 * Base client for a REST service: subclasses build endpoint URIs under one base API URI, then call
 * the protected GET, PUT, DELETE and POST helpers. Each helper adds the configured mandatory
 * parameters, creates a fluent Request with the current timeouts and hands it to executeRequest.
 * executeRequest runs it through the executor chosen at construction, either waiting on a future
 * or running it directly. For GET, PUT, DELETE and postPayload, mandatory parameters go into the
 * query string. For postMultipart and postForm they go into the body. The timeout fields and the
 * parameter list are per-instance state, read each time a request is built, so setter calls only
 * affect later requests.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.ServiceGlobalSettingsUtil;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.collections.UMap;
import com.ellelia.xtest.common.containers.TwoString;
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
import org.json.JSONException;
import org.json.JSONObject;

public class XRestClient
{

  //CONSTRUCTORS
  //=====================================================================================


  public XRestClient( String sScheme, String sHost, int iPort, String sPath, IOidcService openIDConnectService )
  {
    // buildApiURI gives the path both a leading and a trailing slash, e.g. "api/v1" becomes
    // "/api/v1/". An invalid scheme, host or path fails the constructor with
    // IllegalArgumentException.
    this( buildApiURI( sScheme, sHost, iPort, sPath ), openIDConnectService );
  }


  public XRestClient( URI endpointURI, IOidcService openIDConnectService )
  {
    _apiURI = endpointURI;
    // The executor is chosen once here, so whether requests go through OIDC is fixed for the
    // client's lifetime. createExecutor is overridable and is called while the constructor is
    // still running.
    _executor = createExecutor( endpointURI, openIDConnectService );
  }


  //MEMBERS
  //=====================================================================================

  /**
   * REST endpoint base URI.
   */
  protected final URI _apiURI;

  /**
   * HTTP(s) requests/responses executor.
   */
  private final IExecutor _executor;

  /**
   * Name/value pairs in insertion order. Duplicate names are kept and each is sent as its own
   * parameter.
   */
  private final List<TwoString> _mandatoryParams = new ArrayList<TwoString>();

  /**
   * Global settings are in seconds and are converted to milliseconds, e.g. the GUI default of 20 s
   * becomes 20000 ms. These instance initializers read the settings once per client, when it is
   * constructed.
   */
  private int _socketTimeoutMillis = ServiceGlobalSettingsUtil.getWSSocketTimeout( DEFAULT_READ_TIMEOUT ) * 1000;
  private final int _socketLongTimeoutMillis = ServiceGlobalSettingsUtil.getWSLongSocketTimeout( DEFAULT_READ_LONG_TIMEOUT ) * 1000;
  private int _connectionTimeoutMillis = ServiceGlobalSettingsUtil.getWSConnectionTimeout( DEFAULT_CONNECT_TIMEOUT ) * 1000;

  /**
   * Seconds, not milliseconds. This is only used in the async branch of executeRequest, as the
   * bound for future.get; the default 900 means 15 minutes.
   */
  private final int _operationTimeoutSeconds = (int)ServiceGlobalSettingsUtil.getWSOperationTimeout(_DEFAULT_OPERATION_TIMEOUT );

  /**
   * Read once per instance; it selects the async or direct branch in executeRequest for every
   * request.
   */
  private final boolean _bAsyncExecution = ServiceGlobalSettingsUtil.getAsyncRESTAccess( false );

  /**
   * Command-line mode gets longer defaults than the GUI, e.g. a 30 s rather than 5 s connect
   * timeout.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT = UApplication.isCommandLineMode() ? 30 : 5;
  private static final int DEFAULT_READ_TIMEOUT = UApplication.isCommandLineMode() ? 60 : 20;
  private static final int DEFAULT_READ_LONG_TIMEOUT = UApplication.isCommandLineMode() ? 480 : 300;
  private static final int _DEFAULT_OPERATION_TIMEOUT = 900;
  public static final char SEPARATOR_CHAR = '/';
  public static final String SEPARATOR = String.valueOf( SEPARATOR_CHAR );
  private static final String EMPTY_PATH = "";

  //CONFIGURATION
  //=====================================================================================

  public void addMandatoryParam( String sParam, String sValue )
  {
    // No check for duplicates or null; a second call with the same name adds another pair rather
    // than replacing the first.
    _mandatoryParams.add( new TwoString( sParam, sValue ) );
  }

  public void removeMandatoryParam( String param )
  {
    // An empty name does nothing. Otherwise every pair with that name is removed, using the
    // iterator's own remove so the loop does not fail with ConcurrentModificationException.
    if( UString.isEmpty( param ) )
      return;
    Iterator<TwoString> iter = _mandatoryParams.listIterator();
    while( iter.hasNext() )
    {
      TwoString entry = iter.next();
      if( param.equals( entry.getFirstString() ) )
        iter.remove();
    }
  }

  public void auth( String sUserName, String sPassword )
  {
    _executor.auth( sUserName, sPassword );
  }

  public void authPreemptive( HttpHost host )
  {
    _executor.authPreemtive( host );
  }


  /**
   * Sets socket timeout [ms].
   */
  public void setSocketTimeout( int timeoutMillis )
  {
    //this timeout is set and will be used in further calls
    _socketTimeoutMillis = timeoutMillis;
  }


  /**
   * Sets connection timeout [ms].
   */
  public void setConnectionTimeout( int timeoutMillis )
  {
    //this timeout is set and will be used in further calls
    _connectionTimeoutMillis = timeoutMillis;
  }


  protected IExecutor createExecutor( URI uri, IOidcService oidcService )
  {
    if( oidcService != null )
    {
      // A disabled OIDC service is logged and ignored, just like a null one, so both cases fall
      // through to the plain HTTPS executor. Only an enabled service wraps that executor.
      if( oidcService.isEnabled() )
        return new OidcExecutor( HttpsExecutorFactory.httpsTrustAllExecutor( uri ), oidcService );
      else
        Logger.getLogger().debug( "Oidc service is disabled" );
    }
    return HttpsExecutorFactory.httpsTrustAllExecutor( uri );
  }

  protected int getOperationTimeout()
  {
    return _operationTimeoutSeconds;
  }
  //UTILITIES
  //=====================================================================================

  /**
   * Performs a GET request for a resource represented by given endpointURI.
   */
  protected String getString( URI endpointUri ) throws IOException
  {
    // NORMAL picks the regular socket timeout in createGetRequest.
    return getString( endpointUri, TimeoutCategory.NORMAL );
  }


  /**
   * Performs a GET request for a resource represented by given endpointURI.
   */
  protected String getString( URI endpointUri, final TimeoutCategory timeoutCategory ) throws IOException
  {
    URI uri = decorateEndpointURI( endpointUri );
    Request request = createGetRequest( uri, timeoutCategory );
    final ResponseContent content;
    try
    {
      content = executeRequest( request, uri );
    }
    catch( final TimeoutException e )
    {
      // Wraps the timeout in an anonymous IOException whose getCause returns it, so callers can
      // detect a timeout by its cause. Its message is null. getBytes instead logs the timeout and
      // copies only its message.
      throw new IOException()
      {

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
    Logger.getLogger().debug( "Executing request: " +
        " URI: " + uri +
        ", RestClient: " + toString() );
    // A new handler is built for each call, bound to the decorated URI, and passed to the overload
    // that actually runs the request.
    ResponseContentHandlerImpl responseContentHandler = new ResponseContentHandlerImpl( uri );
    return executeRequest( request, responseContentHandler );
  }


  protected static IOidcService getOpenIDConnectService( IParasoftServiceContext context )
  {
    if( null == context )
    {
      return null;
    }
    return ServiceUtil.getService( IOidcService.class, context );
  }


  private ResponseContent executeRequest( Request request,
                                          ResponseContentHandlerImpl responseContentHandler ) throws TimeoutException, IOException
  {
    // The meter is looked up by the base URI, not the request URI, so all requests from this
    // client share one meter. It is only started and stopped in the direct branch.
    PerformanceMeter meter = XRestProfiler.getRequestMeter( _apiURI );

    if( _bAsyncExecution )
    {
      Future<ResponseContent> future = _executor.executeAsync( request, responseContentHandler );
      try
      {
        // Blocks the caller for up to _operationTimeoutSeconds; a TimeoutException is logged and
        // rethrown to the caller.
        ResponseContent content = future.get( _operationTimeoutSeconds, TimeUnit.SECONDS );
        return content;
      }
      catch( TimeoutException ex )
      {
        Logger.getLogger().warn( "Timeout on execute request exceeded:" + _operationTimeoutSeconds + " [s]" );
        throw ex;
      }
      catch( ExecutionException ex )
      {
        // An HttpResponseException is unwrapped and rethrown as is, so the caller still sees the
        // HTTP status. Any other cause is logged and replaced by an IOException carrying the
        // ExecutionException's message.
        if( ex.getCause() instanceof HttpResponseException )
          throw (HttpResponseException)( ex.getCause() );
        else
          Logger.getLogger().error( ex );
        throw new IOException( ex.getLocalizedMessage() );
      }
      catch( Exception ex )
      {
        // Covers the remaining checked failures of future.get, such as an interrupt, and turns
        // them into IOException.
        Logger.getLogger().warn( ex );
        throw new IOException( ex.getLocalizedMessage() );
      }
    }
    else
    {
      // The finally block stops the meter whether execute returns or throws.
      meter.start();
      try
      {
        return _executor.execute( request, responseContentHandler );
      }
      finally
      {
        meter.stop();
      }
    }
  }


  /**
   * Performs a GET request for a resource represented by given endpointURI.
   */
  protected byte[] getBytes( URI endpointUri ) throws IOException
  {
    return getBytes( endpointUri, TimeoutCategory.NORMAL );
  }


  /**
   * Performs a GET request for a resource represented by given endpointURI.
   */
  protected byte[] getBytes( URI endpointUri, final TimeoutCategory timeoutCategory ) throws IOException
  {
    URI uri = decorateEndpointURI( endpointUri );
    Request request = createGetRequest( uri, timeoutCategory );

    final ResponseContent content;
    try
    {
      content = executeRequest( request, uri );
    }
    catch( TimeoutException e )
    {
      // Logged, then rethrown as an IOException carrying only the message; the same conversion is
      // used by putBytes, delete, postForm and postPayload.
      Logger.getLogger().error( e );
      throw new IOException( e.getLocalizedMessage() );
    }

    return content.asBytes();
  }


  /**
   * Performs a PUT request for a resource represented by given endpointURI.
   */
  protected void putBytes( URI endpointUri, byte[] ab ) throws IOException
  {
    URI uri = decorateEndpointURI( endpointUri );

    Request request = createPutRequest( uri );
    // The bytes are sent as the raw request body; the Content-Type is left to the Request library.
    request.bodyByteArray( ab );

    try
    {
      executeRequest( request, uri );
    }
    catch( TimeoutException e )
    {
      Logger.getLogger().error( e );
      throw new IOException( e.getLocalizedMessage() );
    }
  }


  /**
   * Performs a DELETE request for a resource represented by given endpointURI.
   */
  protected void delete( URI endpointUri ) throws IOException
  {
    URI uri = decorateEndpointURI( endpointUri );

    Request request = createDeleteRequest( uri );

    try
    {
      executeRequest( request, uri );
    }
    catch( TimeoutException e )
    {
      Logger.getLogger().error( e );
      throw new IOException( e.getLocalizedMessage() );
    }
  }


  protected void postMultipart( URI endpointUri, MultipartEntryBuilder multipart ) throws IOException, TimeoutException
  {
    // Mandatory parameters are added as text parts, and the URI is not decorated. Unlike the other
    // helpers, TimeoutException reaches the caller unchanged.
    decorateMultipart( multipart );
    Request request = createPostRequest( endpointUri );
    request.body( multipart.build() );
    Logger.getLogger().debug( "Starting XRestClient.postMultipart to " + endpointUri );
    try
    {
      executeRequest( request, endpointUri );
    }
    finally
    {
      Logger.getLogger().debug( "Ended XRestClient.postMultipart to " + endpointUri );
    }
  }


  protected void postForm( URI endpointUri, Form form ) throws IOException
  {
    // Mandatory parameters are added as form fields before the form is built; the URI is not
    // decorated.
    decorateForm( form );
    Request request = createPostRequest( endpointUri );
    request.bodyForm( form.build() );
    try
    {
      executeRequest( request, endpointUri );
    }
    catch( TimeoutException e )
    {
      Logger.getLogger().error( e );
      throw new IOException( e.getLocalizedMessage() );
    }
  }


  protected ResponseContent postPayload( URI endpointUri, String sPayload, ContentTypes contentType ) throws IOException
  {
    // An empty map means no extra headers are added.
    return postPayload( endpointUri, sPayload, contentType, Collections.emptyMap() );
  }

  protected ResponseContent postPayload( URI endpointUri, String sPayload, ContentTypes contentType, Map<String, String> headers ) throws IOException
  {
    URI uri = decorateEndpointURI( endpointUri );
    Request request = createPostRequest( uri );
    request.bodyString( sPayload, contentType.getType() );
    // Headers are added with addHeader, which adds a header instead of replacing one of the same
    // name.
    if( UMap.isNonEmpty( headers ) )
      addHeaders( request, headers );
    try
    {
      return executeRequest( request, uri );
    }
    catch( TimeoutException e )
    {
      Logger.getLogger().error( e );
      throw new IOException( e.getLocalizedMessage() );
    }
  }


  private void addHeaders( Request request, Map<String, String> headers )
  {
    for( Map.Entry<String, String> entry : headers.entrySet() )
    {
      request.addHeader( entry.getKey(), entry.getValue() );
    }
  }


  /**
   * Gets endpoint <code>URI</code> from the given base <code>URI</code> by appending the given path segments.
   */
  protected URI getEndpointURI( URI baseURI, String... asSubPath )
  {
    // Example: base path "/api/v1/" with segments "users" and "/42/" gives "/api/v1" + "/users" +
    // "/42" = "/api/v1/users/42".
    return resolveMethodPath( baseURI, asSubPath );
  }

  protected URI getEndpointURI( String... asSubPath )
  {
    return getEndpointURI( _apiURI, asSubPath );
  }


  protected URIBuilder getEndpointBuilder( String... asSubPath )
  {
    // Returns a builder seeded with the resolved endpoint, so callers can add query parameters
    // before building.
    return new URIBuilder( getEndpointURI( asSubPath ) );
  }


  protected static String getMessage( ResponseWithContentException e )
  {
    // Returns null in three cases: the exception has no content, the body is empty, or the body is
    // not JSON with a string "message"; JSONObject.getString throws JSONException when the key is
    // missing.
    ResponseContent responseContent = e.getResponseContent();
    if( responseContent == null )
    {
      return null;
    }
    String sJsonErrorResponse = responseContent.asString();
    if( UString.isEmpty( sJsonErrorResponse ) )
    {
      Logger.getLogger().warn( "Empty exception JSON message received" );
      return null;
    }
    try
    {
      JSONObject response = new JSONObject( sJsonErrorResponse );
      return response.getString( "message" );
    }
    catch( JSONException ex )
    {
      Logger.getLogger().error( "Error response was:" + sJsonErrorResponse, ex );
      return null;
    }
  }


  //HELPERS
  //=====================================================================================

  private Request createGetRequest( URI uri, TimeoutCategory timeoutCategory )
  {
    Request request = Request.Get( uri );

    // set socket timeout
    switch( timeoutCategory )
    {
      // LONG uses the long socket timeout: by default 300 s, or 480 s in command-line mode. Any
      // other category uses the normal one.
      case LONG:
        request.socketTimeout( _socketLongTimeoutMillis );
        break;
      default:
        request.socketTimeout( _socketTimeoutMillis );
    }

    // set connect timeout
    request.connectTimeout( _connectionTimeoutMillis );
    return request;
  }


  private Request createPutRequest( URI uri )
  {
    // PUT, DELETE and POST take no TimeoutCategory and always use the normal socket timeout.
    Request request = Request.Put( uri );

    // set socket timeout
    request.socketTimeout( _socketTimeoutMillis );

    // set connect timeout
    request.connectTimeout( _connectionTimeoutMillis );
    return request;
  }


  private Request createDeleteRequest( URI uri )
  {
    Request request = Request.Delete( uri );

    // set socket timeout
    request.socketTimeout( _socketTimeoutMillis );

    // set connect timeout
    request.connectTimeout( _connectionTimeoutMillis );
    return request;
  }


  private Request createPostRequest( URI uri )
  {
    Request request = Request.Post( uri );

    // set socket timeout
    request.socketTimeout( _socketTimeoutMillis );

    // set connect timeout
    request.connectTimeout( _connectionTimeoutMillis );
    return request;
  }


  protected URI decorateEndpointURI( URI endpoint )
  {
    // With no mandatory parameters the endpoint is returned unchanged; otherwise each pair is
    // appended as a query parameter.
    if( _mandatoryParams.isEmpty() )
      return endpoint;

    URIBuilder uriBuilder = new URIBuilder( endpoint );
    for( TwoString entry : _mandatoryParams )
    {
      uriBuilder.addParameter( entry.getFirstString(), entry.getSecondString() );
    }
    try
    {
      return uriBuilder.build();
    }
    catch( URISyntaxException e )
    {
      Logger.getLogger().error( e );
      // If the build fails, the request goes to the undecorated endpoint, without the mandatory
      // parameters.
      return endpoint;
    }
  }


  private void decorateMultipart( MultipartEntryBuilder multipart )
  {
    if( _mandatoryParams.isEmpty() )
      return;
    for( TwoString entry : _mandatoryParams )
    {
      multipart.addTextBody( entry.getFirstString(), entry.getSecondString() );
    }
  }


  private void decorateForm( Form form )
  {
    if( _mandatoryParams.isEmpty() )
      return;
    for( TwoString entry : _mandatoryParams )
    {
      form.add( entry.getFirstString(), entry.getSecondString() );
    }
  }

  /**
   * Resolves a method path - relative to the rest endpoint base URI that points to single service method.
   */
  static private URI resolveMethodPath( URI baseURI, String... asSubPath )
  {
    int elementsCount = asSubPath.length;
    // With no segments the base URI is returned as is, keeping its trailing slash. With segments,
    // that slash is stripped before the segments are appended.
    if( elementsCount <= 0 )
    {
      return baseURI;
    }

    String sBasePath = baseURI.getPath();

    // Method path must always start with "/" - separator.
    StringBuilder sbPath = new StringBuilder( normalizePath( sBasePath, true, false ) );

    // Each path element must always start with "/" - separator.
    for( int i = 0; i < elementsCount; i++ )
    {
      String sSegment = asSubPath[i];
      // Null segments are skipped. Empty or blank ones add nothing, because normalizePath returns
      // "" for them.
      if( sSegment != null )
        sbPath.append( normalizePath( sSegment, true, false ) );
    }

    String sPath = sbPath.toString();
    try
    {
      URIBuilder builder = new URIBuilder( baseURI );
      // The builder encodes the path. If that fails, the raw path is resolved against the base,
      // and since it starts with "/" it replaces the base path.
      builder.setPath( sPath );
      return builder.build();
    }
    catch( URISyntaxException usex )
    {
      Logger.getLogger().error( "Cannot encode path " + sPath + " using non encoded version.", usex );
      return baseURI.resolve( sPath );
    }
  }

  private static URI buildApiURI( String sScheme, String sHost, int iPort, String sPath )
  {
    try
    {
      URIBuilder builder = new URIBuilder();
      builder.setScheme( sScheme );
      builder.setHost( sHost );
      builder.setPort( iPort );
      // The trailing slash lets resolveMethodPath's normalizePath strip it again when segments are
      // appended.
      builder.setPath( normalizePath( sPath, true, true ) );
      return builder.build();
    }
    catch( URISyntaxException usex )
    {
      throw new IllegalArgumentException( usex );
    }
  }


  /**
   * Adds or removes a leading and trailing separator of the path as requested.
   */
  private static String normalizePath( String sPath, boolean bSeparatorBefore, boolean bSeparatorAfter )
  {
    // Null or whitespace-only input gives "". Other input is not trimmed, so " a" becomes "/ a"
    // when a leading separator is requested.
    if( sPath == null || sPath.trim().length() <= 0 )
    {
      return EMPTY_PATH;
    }

    // Only one separator is added or removed at each end. E.g. "/" with a leading separator wanted
    // but no trailing one: the leading check keeps "/", then the trailing check strips it, leaving
    // "".
    if( bSeparatorBefore )
    {
      // Path must always start with "/" - separator if it's set.
      if( sPath.charAt( 0 ) != SEPARATOR_CHAR )
      {
        sPath = SEPARATOR + sPath;
      }
    }
    else
    {
      // Path must NOT start with "/" - separator if it's NOT set.
      if( sPath.charAt( 0 ) == SEPARATOR_CHAR )
      {
        sPath = sPath.substring( 1 );
      }
    }

    if( bSeparatorAfter )
    {
      // Path must always end with "/" - separator if it's set.
      if( sPath.charAt( sPath.length() - 1 ) != SEPARATOR_CHAR )
      {
        sPath = sPath + SEPARATOR_CHAR;
      }
    }
    else
    {
      // Path must NOT end with "/" - separator if it's NOT set.
      if( sPath.charAt( sPath.length() - 1 ) == SEPARATOR_CHAR )
      {
        sPath = sPath.substring( 0, sPath.length() - 1 );
      }
    }

    return sPath;
  }


  /**
   * Only the GET helpers take this; it selects which socket timeout createGetRequest applies.
   */
  public enum TimeoutCategory
  {
    NORMAL, LONG
  }

}
