/*
 * Supplies OIDC access tokens for an issuer and client taken from the preferences.
 * getUpToDateAccessTokenData hands out one shared AccessTokenData under _dataMutex, rebuilding it
 * whenever the preferences differ from it. getAvailableAccessToken then restores a stored refresh
 * token through TokenDataKeeper, returns a still valid access token, or refreshes it. When no
 * token can be had, runBrowserAndWaitForTokenResponse opens the authorization URL in a browser,
 * with PKCE and a random state, and blocks until a background listener has exchanged the returned
 * code. verifyAndApplyToken installs verified data and restarts the TokenRefresher, and listeners
 * are told only when the token state changes between available and expired.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.ObjectReference;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.IOidcPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Hex;

/**
 * Provides OIDC access tokens after completing authorization in a browser.
 */
public abstract class BrowserAuthenticationOidcService implements IOidcStatefulService {

  private final IParasoftServiceContext         _context;
  private final IConsole                        _console;
  private final List<IOidcStateListener> _stateListeners = new CopyOnWriteArrayList<IOidcStateListener>();
  /**
   * Daemon threads keep a callback listener that is still waiting from holding the JVM open at
   * exit, and the cached pool creates a thread for each listener when none is idle.
   */
  private final ExecutorService                 _executor =
    Executors.newCachedThreadPool( new ThreadFactory()
    {
      public Thread newThread( Runnable r )
      {
        Thread t = Executors.defaultThreadFactory().newThread( r );
        t.setDaemon( true );
        return t;
      }
    } );

  /**
   * Produces the 20 random bytes behind the state value of each browser run.
   */
  private final SecureRandom _randomState = new SecureRandom();

  /** Access Token Data stored to reuse for next authorization process. */
  private volatile AccessTokenData _accessTokenData = null;
  /** Refresher responsible for refreshing access token using refresh token. */
  private volatile TokenRefresher  _refresher       = null;
  /**
   * The last token state announced to listeners, false at start; the fire methods flip it with
   * compareAndSet so each change is announced once.
   */
  private final AtomicBoolean          _accessTokenAvailable = new AtomicBoolean( false );
  /**
   * Guards the replacement of _accessTokenData and _refresher; token checks and refreshes use the
   * lock of the data object instead.
   */
  private final Object                 _dataMutex            = new Object();

  /**
   * Message of the OidcException thrown by getAccessToken, refreshToken and getRefreshToken when
   * neither token is usable.
   */
  private static final String INVALID_TOKEN_MSG = "Access token and refresh token are invalid";

  public BrowserAuthenticationOidcService( IParasoftServiceContext context )
  {
    // The console is looked up once here and shared by every token producer and configuration this
    // service creates.
    _context = context;
    _console = ConsoleServiceUtil.getConsoleSafe( _context );

    getOidcPreferences().addPreferencesListener( new IPreferencesListener()
    {
      public void preferencesChanged()
      {
        onPreferencesChanged();
      }
    } );
  }

  private void onPreferencesChanged()
  {
    // Only a disable, or missing preferences, is handled here; a changed issuer, client id or
    // callback setting is noticed on the next getUpToDateAccessTokenData call. The expiry notice
    // is sent after leaving the mutex and only if a token had been announced as available.
    IOidcPreferences oidcPrefs = getOidcPreferences();
    if( oidcPrefs == null || !oidcPrefs.isEnabled() ) {
      synchronized( _dataMutex ) {
        _accessTokenData = null;
      }
      // clear current OIDC data
      fireAccessTokenExpired();
    }
  }

  public boolean isEnabled()
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    if( oidcPrefs != null && oidcPrefs.isEnabled() ) {
      return true;
    }
    return false;
  }

  protected void validateEnabled() throws OidcException
  {
    if( !isEnabled() ) {
      throw new OidcException( "Service is disabled" );
    }
  }

  public String getAccessToken() throws OidcException
  {
    // getUpToDateAccessTokenData either returns data or throws, so the lock below is never taken
    // on null. This path never opens a browser.
    validateEnabled();

    AccessTokenData accessTokenData = getUpToDateAccessTokenData();
    // Holding the data lock runs restore, validity check and refresh one caller at a time for
    // callers that share this data object.
    synchronized( accessTokenData.getLock() ) {
      String sToken = getAvailableAccessToken( accessTokenData );
      if( sToken != null ) {
        return sToken;
      }
    }

    // refresh token invalid
    fireAccessTokenExpired();
    throw new OidcException( INVALID_TOKEN_MSG );
  }

  /**
   * Retrieve access token if available for the authorization data. If no valid access token is
   * available, refresh existing access token (if possible). No dialog will be shown to ask the
   * user to complete the authorization process.
   *
   * @param accessTokenData
   *          The data necessary to authorize and retrieve access tokens.
   * @return Valid access token when available, otherwise <code>null</code>.
   * @throws OidcException
   *           in case of error.
   */
  protected String getAvailableAccessToken( AccessTokenData accessTokenData ) throws OidcException
  {
    // A response missing in memory triggers a restore from the token file; for example, a file
    // whose refresh token has expired is deleted there, the response stays null, the refresh below
    // returns null, and so does this method.
    if( accessTokenData == null ) {
      return null; // cannot find the token without data to find it
    }

    if( accessTokenData.getAccessTokenResponse() == null ) {
      // try to restore token data
      TokenDataKeeper.getTokenData( _context, accessTokenData );
      // The configuration is rebuilt from the issuer URL whenever the response was missing,
      // whether or not anything was restored.
      accessTokenData._config = new OidcConfiguration( URI.create( accessTokenData.authorizationData._issuerUrl ),
        _console );
    }

    AccessTokenResponse tokenResponse = accessTokenData.getAccessTokenResponse();
    // An access token that isn't valid, or a missing response, falls through to the refresh
    // attempt.
    if( tokenResponse != null && tokenResponse.isAccessTokenValid() ) {
      // access token still valid
      return tokenResponse.getAccessToken();
    }

    // check if refresh token is still fine
    String refreshedToken = refreshToken( accessTokenData );
    if( refreshedToken != null ) {
      return refreshedToken;
    } else {
      // refresh token invalid or expired.

      return null;
    }
  }

  public void refreshToken() throws OidcException
  {
    validateEnabled();

    // A refresh is attempted here even when the current access token is still valid.
    AccessTokenData accessTokenData = getUpToDateAccessTokenData();
    if( accessTokenData == null ) {
      return;
    }
    boolean tokenExpired = false;
    synchronized( accessTokenData.getLock() ) {
      if( refreshToken( accessTokenData ) == null ) {
        tokenExpired = true;
      }
    }
    // The notice and the exception come after the lock is released, so listeners never run while
    // the data lock is held.
    if( tokenExpired ) {
      fireAccessTokenExpired();
      throw new OidcException( INVALID_TOKEN_MSG );
    }
  }

  public String getRefreshToken( boolean refresh ) throws OidcException
  {
    // Unlike getAccessToken, a disabled service yields null here instead of an exception.
    if( !isEnabled() ) {
      return null;
    }

    AccessTokenData accessTokenData = getUpToDateAccessTokenData();

    synchronized( accessTokenData.getLock() ) {
      AccessTokenResponse accessTokenResponse = accessTokenData.getAccessTokenResponse();
      // Without a refresh, the stored refresh token is returned unchecked, and it is null when no
      // response is held.
      if( !refresh ) {
        return accessTokenResponse != null ? accessTokenResponse.getRefreshToken() : null;
      }
      // in case of already expired access token, refresh token cannot be used
      if ( refreshToken( accessTokenData ) != null ) {
        // accessTokenResponse is the object the producer was given to refresh, so the refresh
        // token read here comes after that refresh.
        return accessTokenResponse.getRefreshToken();
      }
    }
    // refresh token invalid
    fireAccessTokenExpired();
    throw new OidcException( INVALID_TOKEN_MSG );
  }

  /**
   * Run browser with retrieved authorization URL and wait for access token response.
   * @return Access token response.
   */
  protected AccessTokenResponse runBrowserAndWaitForTokenResponse( AccessTokenData accessTokenData,
                                                                   IProgressMonitor monitor ) throws OidcException
  {
    // start job to run browser
    RunningBrowserTask task = accessTokenData.browserTask.get();
    // The RunningBrowserTask must already be stored in browserTask; without it this logs an error
    // and returns null.
    if (task == null) {
      Logger.getLogger().error( "Task was not prepared before running browser" );
      return null;
    }
    if( accessTokenData._config == null ) {
      try {
        accessTokenData._config = new OidcConfiguration( URI.create( accessTokenData.authorizationData._issuerUrl ),
          _console );
        Logger.getLogger().debug( "OIDC configuration obtained from " + accessTokenData.authorizationData._issuerUrl );
      } catch( OidcException e ) {
        // A configuration failure after the user or the task cancelled is reported as null with
        // the task cleared; any other failure propagates.
        if( monitor.isCanceled() || task._cancelled.get() ) {
          accessTokenData.browserTask.set( null );
          return null;
        }
        throw e;
      }
    }
    runBrowser( task, accessTokenData._config, accessTokenData.authorizationData, accessTokenData.callbackServerData, monitor );

    // block the thread until response will be available
    AccessTokenResponse response = task.waitForAccessTokenResponse();
    // The task is cleared after the wait, so each browser run needs a newly prepared task.
    accessTokenData.browserTask.set( null );
    return response;
  }

  private String refreshToken( AccessTokenData accessTokenData ) throws OidcException
  {
    // A network refresh is attempted only with a configuration, a response and a refresh token the
    // response still reports as valid; otherwise null comes back.
    AccessTokenResponse tokenResponse = accessTokenData.getAccessTokenResponse();
    OidcConfiguration config = accessTokenData._config;
    if( config != null
      && tokenResponse != null
      && tokenResponse.isRefreshTokenValid() ) {
      try {

        // The producer is handed the very response object held in the data, and the token is then
        // read from that same object.
        new AccessTokenProducer( _context,
                                 config.getTokenEndpoint(),
                                 accessTokenData.authorizationData._clientId,
                                 _console ).refreshToken( accessTokenData.getAccessTokenResponse() );

        return tokenResponse.getAccessToken();

      } catch( OidcSessionNotActiveException ex ) {
        Logger.getLogger().debug( "Unable to refresh token: " + ex );
        // Dropping the response makes the next getAvailableAccessToken call restore from the token
        // file again. Other OidcExceptions propagate and leave the response in place.
        accessTokenData.setAccessTokenResponse( null );
      }
    }
    return null;
  }

  public abstract IOidcAccessData testRequestToken( String issuerUri,
                                                    String clientId,
                                                    String callbackHost,
                                                    int callbackPort,
                                                    int callbackTimeoutInSec ) throws OidcException;

  public boolean verifyAndApplyToken( IOidcAccessData authorizationData ) throws OidcException
  {
    // Only AccessTokenData is accepted; other implementations are rejected without an exception.
    if( !( authorizationData instanceof AccessTokenData ) ) {
      Logger.getLogger().warn( "Wrong authorization data type" );
      return false;
    }

    AccessTokenData accessTokenData = (AccessTokenData)authorizationData;
    // The token check runs outside both locks; the preferences are checked again under the mutex
    // before the data is installed.
    if( getAvailableAccessToken( accessTokenData ) == null ) {
      // no valid access token was found
      return false;
    }

    synchronized( _dataMutex ) {
      // ensure that requested token is still valid for current configuration
      if( isUpToDateWithPreferences( accessTokenData ) ) {
        // apply
        _accessTokenData = accessTokenData;
        // Reentering _dataMutex inside updateRefresher is allowed because Java monitors are
        // reentrant.
        updateRefresher( _accessTokenData.getAccessTokenResponse(), _accessTokenData );
      } else {
        return false;
      }
    }

    fireAccessTokenAvailable();
    return true;
  }

  protected IOidcPreferences getOidcPreferences()
  {
    return OidcPreferences.get( _context );
  }

  protected AccessTokenData getUpToDateAccessTokenData() throws OidcException
  {
    synchronized( _dataMutex ) {
      // Data that no longer matches the preferences is replaced, which discards the tokens it
      // held. Creation throws when OIDC is disabled or the issuer or client id is empty.
      if( _accessTokenData == null || !isUpToDateWithPreferences( _accessTokenData ) ) {
        // create new one

        AuthorizationData authData = getAuthorizationData();
        CallbackServerData callbackServerData = getCallbackServerData();

        _accessTokenData = new AccessTokenData( authData, callbackServerData );

        Logger.getLogger().debug( "Generated new access token data for " + authData._issuerUrl + " - " + authData._clientId );
      }
      return _accessTokenData;
    }
  }

  private boolean isUpToDateWithPreferences( AccessTokenData data )
  {
    // Data matches only when issuer, client id, callback host, port and timeout all equal the
    // preferences; for example, a port changed from 8080 to 8081 makes the next lookup build new
    // data.
    IOidcPreferences oidcPrefs = getOidcPreferences();
    if( oidcPrefs == null || !oidcPrefs.isEnabled() ) {
      return false;
    }
    String issuerUrl = oidcPrefs.getIssuerUri();
    String clientId = oidcPrefs.getClientId();
    if( !UString.equals( data.authorizationData._issuerUrl, issuerUrl )
      || !UString.equals( data.authorizationData._clientId, clientId ) ) {
      return false;
    }

    if ( !UString.equals( oidcPrefs.getCallbackServerHost(), data.callbackServerData.getHost() ) ) {
      return false;
    } else if ( data.callbackServerData.getPort() != oidcPrefs.getCallbackServerPort() ) {
      return false;
    } else if ( data.callbackServerData.getTimeoutInSec() != oidcPrefs.getCallbackServerTimeoutInSecond() ) {
      return false;
    }
    return true;
  }

  private AuthorizationData getAuthorizationData() throws OidcException
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    assertOidcEnabled( oidcPrefs );
    return parseAuthorizationData( oidcPrefs.getIssuerUri(), oidcPrefs.getClientId() );
  }

  private CallbackServerData getCallbackServerData() throws OidcException
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    assertOidcEnabled( oidcPrefs );
    return new CallbackServerData( oidcPrefs.getCallbackServerHost(),
                                   oidcPrefs.getCallbackServerPort(),
                                   oidcPrefs.getCallbackServerTimeoutInSecond() );
  }

  private void assertOidcEnabled(IOidcPreferences oidcPrefs) throws OidcException {
    if( oidcPrefs == null || !oidcPrefs.isEnabled() ) {
      throw new OidcException( "OpenID Connect authorization is disabled" );
    }
  }

  protected AuthorizationData parseAuthorizationData( String issuerUrl,
                                                         String clientId ) throws OidcException
  {
    // Emptiness is judged by UString.isEmpty for both values.
    if( UString.isEmpty( issuerUrl )
      || UString.isEmpty( clientId ) ) {
      // cannot provide valid token without authorization data
      throw new OidcException( "OpenID Connect credentials are not set" );
    }
    return new AuthorizationData( issuerUrl, clientId );
  }

  protected static class AuthorizationData
  {
    /**
     * This pair of values is compared field by field with the preferences in
     * isUpToDateWithPreferences.
     */
    final String _issuerUrl;
    final String _clientId;

    AuthorizationData( String issuerUrl,
                       String clientId )
    {
      _issuerUrl = issuerUrl;
      _clientId = clientId;
    }
  }

  protected static class AuthorizationResponse
  {
    /**
     * Written by the listener thread and read by the waiting thread only after the future has
     * completed, which makes the writes visible to it.
     */
    private AccessTokenResponse _accessTokenResponse;
    private OidcException       _exception;

    public OidcException getException()
    {
      return _exception;
    }

    public AccessTokenResponse getAccessTokenResponse()
    {
      return _accessTokenResponse;
    }

    public void setException( OidcException exception )
    {
      _exception = exception;
    }

    public void setAccessTokenResponse( AccessTokenResponse accessTokenResponse )
    {
      _accessTokenResponse = accessTokenResponse;
    }
  }

  /**
   * After running browser, method waitForAccessTokenResponse should always be called to cleanup resources.
   */
  public static class RunningBrowserTask
  {
    /**
     * Set by cancelTask or by runBrowser when the monitor is cancelled; the listener reads it to
     * treat a socket IOException as expected.
     */
    private final AtomicBoolean _cancelled = new AtomicBoolean( false );
    /**
     * Null until runBrowser submits the listener; volatile so that cancelTask on another thread
     * sees the submitted future.
     */
    volatile Future<ObjectReference<AuthorizationResponse>> _responseServerFuture;

    /**
     * Milliseconds of the wall clock; the timeout is counted from this moment, not from when the
     * browser opened.
     */
    private final long _startTime;
    private final long _serverTimeoutInSec;
    private final HttpRequestUriServer _server;

    RunningBrowserTask( HttpRequestUriServer server,
                        long startTime,
                        int serverTimeoutInSec ) {
      _startTime = startTime;
      _server = server;
      _serverTimeoutInSec = serverTimeoutInSec;
    }

    public void cancelTask() {
      // The flag is set before the server is closed, so the listener's failing listen is already
      // seen as expected; the future is then cancelled with interruption.
      _cancelled.set( true );
      IOUtils.close( _server );
      Future<ObjectReference<AuthorizationResponse>> future = _responseServerFuture;
      if( future != null ) {
        future.cancel( true );
      }
    }

    public AccessTokenResponse waitForAccessTokenResponse() throws OidcException {
      Future<ObjectReference<AuthorizationResponse>> future = _responseServerFuture;
      if( future == null ) {
        // task was cancelled and resources have been already freed
        return null;
      }

      // Remaining wait in milliseconds; with a 120 second timeout and 30000 ms elapsed this is
      // 120000 - 30000 = 90000, and once elapsed time passes the limit it is 0.
      long timeout = Math.max( 0, _serverTimeoutInSec * 1000 - ( System.currentTimeMillis() - _startTime ) );
      Logger.getLogger().debug( "Start server future and wait for accesss token with timeout: " + timeout + " [ms]" );
      try {
        // The future was submitted with dataReference as its result, so completion hands back the
        // reference the listener filled.
        ObjectReference<AuthorizationResponse> dataReference = future.get( timeout, TimeUnit.MILLISECONDS );
        AuthorizationResponse authResponse = dataReference.getReferencedObject();
        // The reference stays empty when the listener returned early, either on a cancelled socket
        // or on a state mismatch in the callback.
        if( authResponse == null ) {
          // task was cancelled and resources have been already freed
          return null;
        } else if( authResponse.getException() != null ) {
          throw authResponse.getException();
        } else {
          return authResponse.getAccessTokenResponse();
        }
      } catch( TimeoutException te ) {
        // A timeout closes the server and cancels the listener before the timeout exception is
        // thrown.
        cancelTask();
        throw new OidcTimeoutException( Messages.OIDC_BROWSER_TIMEOUT, te );
      } catch( ExecutionException ee ) {
        // the one of inner exceptions cannot be thrown again
        Throwable cause = ee.getCause();
        // An OidcException cause is rethrown as it is; any other cause is wrapped.
        if( cause instanceof OidcException ) {
          throw (OidcException)cause;
        }
        throw new OidcException( "Exception thrown when creating access token response", cause );
      } catch( CancellationException e ) {
        // cancelTask cancels the future, so with the flag set this is the expected end of a
        // cancelled run.
        if ( _cancelled.get() ) {
          // task was cancelled and resources have been already freed
          return null;
        }
        throw new OidcException( "Waiting for access token response was unexpectedly cancelled" );
      } catch( InterruptedException ie ) {
        if ( _cancelled.get() ) {
          // task was cancelled and resources have been already freed
          return null;
        }
        throw new OidcException( "Creating access token response interrupted", ie );
      }
    }
  }

  /**
   * Run browser to set up an authorization process and start waiting for Access Token Response
   * in the background.
   */
  protected void runBrowser( RunningBrowserTask task,
                             final OidcConfiguration oidcConfiguration,
                             final AuthorizationData authorizationData,
                             final CallbackServerData callbackServerData,
                             IProgressMonitor monitor ) throws OidcException {
    // Captured in locals so the listener Runnable can reach them.
    final AtomicBoolean taskCancelled = task._cancelled;
    final HttpRequestUriServer server = task._server;

    try
    {
      final Pkce pkce = Pkce.create();
      // 20 bytes hex-encode to a 40-character state that the callback must echo back.
      byte[] stateBytes = new byte[20];
      _randomState.nextBytes( stateBytes );
      final String state = Hex.encodeHexString( stateBytes );
      // The port is read from the server, and the same URL is sent again in the token request,
      // where it must match.
      final String callbackUrl = "http://" + callbackServerData.getHost() + ":" + server.getPort() + "/oauth2_callback";

      //  Authorization code request
      final String authorizationEndpoint = oidcConfiguration.getAuthorizationEndpoint();
      // Asks for an authorization code for the openid and profile scopes, carrying the PKCE
      // challenge and the state.
      final String browserUrl = authorizationEndpoint +
        "?client_id=" + authorizationData._clientId +
        "&scope=openid+profile" +
        "&response_type=code" +
        "&redirect_uri=" + callbackUrl +
        "&code_challenge=" + pkce.getCodeChallenge() +
        "&code_challenge_method=" + pkce.getCodeChallengeMethod() +
        "&state=" + state;

      final ObjectReference<AuthorizationResponse> dataReference = new ObjectReference<AuthorizationResponse>();
      // The future completes when run returns, and its result is dataReference.
      task._responseServerFuture = _executor.submit( new Runnable()
      {
        public void run()
        {
          AuthorizationResponse authResponse = new AuthorizationResponse();
          try {
            String requestUri = null;
            try {
              // Blocks until a request reaches the callback server; the finally block closes the
              // server after one request whatever the outcome.
              requestUri =  server.listenForHttpRequestUri();
            } catch( IOException e ) {
              if( taskCancelled.get() ) {
                // task was cancelled
                // this exception is expected
                Logger.getLogger().info( "Server socket cancelled on port: " + server.getPort() );
                return;
              }
              // we don't expect it - rethrow the exception
              throw e;
            } finally {
              IOUtils.close( server );
            }
            CallbackUriParser callbackUriParser = CallbackUriParser.parse( requestUri );
            String authorizationCode = callbackUriParser.getAuthorizationCode();

            String callbackState = callbackUriParser.getState();
            // On a mismatch the reference is left empty, so the waiting thread receives null.
            if ( !state.equals( callbackState )) {
              Logger.getLogger().info( "Invalid state in callback URI. Expected state: " + state + ", callback state: " + callbackState );
              // the state should be checked to prevent CSRF attack
              return;
            }

            // Access Token Request
            String tokenEndpoint = oidcConfiguration.getTokenEndpoint();
            // Exchanges the code using the PKCE verifier and the same callback URL.
            AccessTokenResponse response = new AccessTokenProducer( _context, tokenEndpoint, authorizationData._clientId, _console )
              .createAccessToken( authorizationCode, callbackUrl, pkce );

            authResponse.setAccessTokenResponse( response );
            Logger.getLogger().info( "Access Token obtained (" + new Date() + ")" );
          } catch ( OidcException oidce ) {
            // Every failure is carried in the response as an OidcException so the waiting thread
            // can rethrow it.
            authResponse.setException( oidce );
          } catch ( Throwable thr ) {
            authResponse.setException( new OidcException( thr ) );
          }
          dataReference.setReferencedObject( authResponse );
        }
      }, dataReference );

      // The listener is already submitted before the browser opens.
      runBrowser( browserUrl, monitor );

    } finally {
      // Runs even when opening the browser throws; a cancelled monitor sets the flag and closes
      // the server, ending the listener quietly.
      if( monitor.isCanceled() ) {
        taskCancelled.set( true );
        IOUtils.close( server );
      }
    }
  }

  /**
   * Open default browser.
   */
  protected abstract void runBrowser( String browserUrl, IProgressMonitor monitor );

  public boolean isReady()
  {
    return true;
  }

  public void addServiceStateListener( IOidcStateListener listener )
  {
    // The copy-on-write list lets the fire methods iterate while listeners are added or removed.
    _stateListeners.add( listener );
  }

  public void removeServiceStateListener( IOidcStateListener listener )
  {
    _stateListeners.remove( listener );
  }

  protected void fireAccessTokenAvailable()
  {
    // Only the caller that flips the flag notifies; a listener that throws is logged and the loop
    // goes on.
    if ( !_accessTokenAvailable.compareAndSet( false, true ) ) {
      // notify only when token state changes
      return;
    }
    Logger.getLogger().debug( "OIDC access token becomes available, notifying listeners." );
    for( IOidcStateListener listener : _stateListeners ) {
      try {
        listener.accessTokenAvailable();
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }

  protected void fireAccessTokenExpired()
  {
    // At start the flag is false, so an expiry before any token was announced sends no notice.
    if ( !_accessTokenAvailable.compareAndSet( true, false ) ) {
      // notify only when token state changes
      return;
    }
    Logger.getLogger().debug( "No valid OIDC access token, notifying listeners." );
    for( IOidcStateListener listener : _stateListeners ) {
      try {
        listener.accessTokenExpired();
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }

  /**
   * Replaces the token refresher with a new one for the given access token response.
   */
  protected void updateRefresher( AccessTokenResponse accessTokenResponse,
                                  final AccessTokenData accessTokenData )
  {
    // The previous refresher is stopped before the new one starts, and all of it happens under the
    // mutex.
    synchronized( _dataMutex ) {
      if( _refresher != null ) {
        _refresher.stop();
      }

      AccessTokenProducer tokenProducer = new AccessTokenProducer( _context,
                                                                   accessTokenData.getTokenEndpoint(),
                                                                   accessTokenData.authorizationData._clientId,
                                                                   _console );
      // onTokenExpired clears the response of the data this refresher was created for, which may
      // no longer be the current data.
      TokenRefresher refresher = new TokenRefresher( tokenProducer, accessTokenResponse ) {
        @Override
        protected void onTokenExpired() {
          // clear current token
          accessTokenData.setAccessTokenResponse( null );
          // refresh token expired, notify listeners
          fireAccessTokenExpired();
        }
      };
      refresher.start();
      _refresher = refresher;
    }
  }
}
