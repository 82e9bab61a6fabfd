/*
 * Manages an OpenID Connect access token for a service context, getting it through a browser-based
 * authorization-code login with PKCE and a local callback server, then keeping it alive by
 * refreshing it. Preferences drive the state: getUpToDateAccessTokenData rebuilds the shared
 * AccessTokenData whenever the issuer, client, scopes or callback settings differ from the
 * preferences, and disabling the service drops the data. Token getters try the cached response
 * first, then the storage file, then a refresh-token exchange. A browser login goes through
 * runBrowserAndWaitForTokenResponse, where runBrowser starts a background listener for the
 * redirect and the caller waits within the callback timeout. _dataMutex guards replacement of the
 * shared data and the refresher, while each data object's own lock serializes token use and
 * refresh.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.containers.ObjectReference;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.crypto.CodecUtils;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.IOidcPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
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

/**
 * Subclasses supply how a URL is opened in a browser and how testRequestToken runs; token state,
 * refresh and listener notification are handled here.
 */
public abstract class BrowserAuthenticationOidcService implements IOidcStatefulService
{
  private final IParasoftServiceContext _context;
  /**
   * Token producers and configuration lookups write their console output through this wrapper,
   * built from whatever console the context provides.
   */
  private final IConsoleHandler         _consoleHandler;

  /**
   * Copy-on-write lets listeners be added or removed while a fire loop is iterating, without
   * ConcurrentModificationException.
   */
  private final List<IOidcStateListener> _stateListeners = new CopyOnWriteArrayList<>();
  /**
   * Each browser login submits one callback-listener job here; daemon threads keep a listener that
   * is still waiting from holding the JVM open.
   */
  private final ExecutorService          _executor       = Executors.newCachedThreadPool( new ThreadFactory(){

                                                           @Override
                                                           public Thread newThread( Runnable r )
                                                           {
                                                             Thread t = Executors.defaultThreadFactory().newThread( r );
                                                             t.setDaemon( true );
                                                             return t;
                                                           }
                                                         } );
  /**
   * Supplies the random state value sent to the authorization endpoint and checked again when the
   * callback arrives.
   */
  private final SecureRandom             _randomState    = new SecureRandom();

  /**
   * Written under _dataMutex; volatile so getIdToken and the endpoint getters can read it without
   * taking the lock.
   */
  private volatile AccessTokenData  _accessTokenData = null;
  /**
   * At most one refresher is kept; updateRefresher stops the old one before storing the new one.
   */
  private volatile TokenRefresher   _refresher       = null;

  /**
   * Last state reported to listeners. It starts false, so an expiry before any token was available
   * notifies nobody.
   */
  private final AtomicBoolean _accessTokenAvailable = new AtomicBoolean( false );
  
  private final Object _dataMutex = new Object();


  public BrowserAuthenticationOidcService( IParasoftServiceContext context )
  {
    _context = context;
    _consoleHandler = new OidcConsoleHandler( ConsoleServiceUtil.getConsoleSafe( _context ) );

    // onPreferencesChanged acts only when the service becomes disabled; other edits are picked up
    // on the next access, through isUpToDateWithPreferences.
    getOidcPreferences().addPreferencesListener( new IPreferencesListener()
    {
      @Override
      public void preferencesChanged()
      {
        onPreferencesChanged();
      }
    } );
  }


  private void onPreferencesChanged()
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    // Missing preferences count as disabled. Dropping the data means the next enabled access
    // rebuilds it and gets tokens back only from the file or a new login.
    if( oidcPrefs == null || !oidcPrefs.isEnabled() ) {
      synchronized( _dataMutex ) {
        _accessTokenData = null;
      }
      // Fired outside the lock, so listener callbacks never run while _dataMutex is held.
      fireAccessTokenExpired(); // indicate no valid access token
    }
  }

  @Override
  public boolean isEnabled()
  {
    // Missing preferences are treated the same as a disabled service.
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
  
  /**
   * Throws when disabled. Otherwise it tries the cached, persisted or refreshed token, and on
   * failure notifies expiry and throws INVALID_TOKEN_MSG. It never starts a browser login itself.
   */
  @Override
  public String getAccessToken() throws OidcException
  {
    validateEnabled();

    AccessTokenData accessTokenData = getUpToDateAccessTokenData();
    // The per-data lock keeps two callers from refreshing the same token response at the same
    // time.
    synchronized( accessTokenData.getLock() ) {
      final String sToken = getAvailableAccessToken( accessTokenData ).getFirst();
      if( sToken != null ) {
        return sToken;
      }
    }

    fireAccessTokenExpired();
    throw new OidcException( INVALID_TOKEN_MSG);
  }

  @Override
  public String getIdToken() throws OidcException
  {
    // Called for its side effects: the enabled check, loading or refreshing, and an exception when
    // no token can be had. Its result is discarded.
    getAccessToken();

    if( _accessTokenData != null ) {
      AccessTokenResponse accessTokenResponse = _accessTokenData.getAccessTokenResponse();
      if( accessTokenResponse != null ) {
        return accessTokenResponse.getIdToken();
      }
    }

    return null;
  }

  @Override
  public String getAuthorizationEndpoint()
  {
    // The configuration stays null until it is created by a file load, by the browser flow or by
    // the caller of verifyAndApplyToken.
    if( _accessTokenData != null && _accessTokenData._config != null ) {
      return _accessTokenData._config.getAuthorizationEndpoint();
    }
    return null;
  }

  @Override
  public String getTokenEndpoint()
  {
    if( _accessTokenData != null && _accessTokenData._config != null ) {
      return _accessTokenData._config.getTokenEndpoint();
    }
    return null;
  }
  
  /**
   * The pair of values: 
   *   - available token or null otherwise
   *   - boolean indicating if the current token was recreated after loading data 
   *     from the persistent file. If false, this is not necessarily a previously
   *     persisted token but most likely a fresh one.
   */
  protected Pair<String, Boolean> getAvailableAccessToken( AccessTokenData accessTokenData ) throws OidcException
  {
    // EMPTY has both values null, so callers detect "no token" by a null getFirst().
    if( accessTokenData == null ) {
      return EMPTY;
    }
    
    boolean loadFromFile = false;
    // The storage file is consulted only when no response is held in memory. The configuration is
    // created straight after a successful load because refreshing needs its token endpoint.
    if( accessTokenData.getAccessTokenResponse() == null ) {
      loadFromFile = shouldLoadFromFile( accessTokenData );
      if( loadFromFile ) {
        // need create _config as well since it is needed quite likely yet  
        accessTokenData._config = createOidcConfiguration( accessTokenData );          
      }
    }
    
    // first, try to obtain token from access token response
    // if there is no available access token - try to refresh
    AccessTokenResponse tokenResponse = accessTokenData.getAccessTokenResponse();
    // A still-valid cached token is reported with false, because it was not restored from the file
    // in this call.
    if( tokenResponse != null && tokenResponse.isAccessTokenValid() ) {
      return new Pair<>( tokenResponse.getAccessToken(), false );
    } else {
      try {
        // Example: in a fresh process, the file holds an expired access token but a valid refresh
        // token. loadFromFile is true, the refresh succeeds, a refresher is started for the loaded
        // data, and the result is (token, true).
        String newAccessToken = refreshToken( accessTokenData );
        if( newAccessToken != null ) {
          if( loadFromFile ) {
            updateRefresher( accessTokenData );
          }
          return new Pair<>( newAccessToken, loadFromFile );
        }
      } catch( OidcException e ) {
        // A failed refresh is only logged. The caller sees EMPTY and decides whether to fire the
        // expiry.
        Logger.getLogger().debug( "Unable to refresh access token: " + e.getMessage() );
        // ignore and return null
      }
    }
    
    return EMPTY;
  }


  /**
   * Hook that fills the given data from getTokenStorageFile and reports whether anything was
   * loaded.
   */
  protected boolean shouldLoadFromFile( AccessTokenData accessTokenData )
  {
    return TokenDataKeeper.loadTokenData( getTokenStorageFile(), accessTokenData );
  }
  

  /**
   * Forces a refresh-token exchange even when the current access token is still valid. A null
   * result fires expiry and throws.
   */
  @Override
  public void refreshToken() throws OidcException
  {
    validateEnabled();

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

    if( tokenExpired ) {
      fireAccessTokenExpired();
      throw new OidcException( INVALID_TOKEN_MSG);
    }
  }


  /**
   * Unlike the other getters, a disabled service returns null here instead of throwing. With
   * refresh false, the current refresh token is returned without any validity check.
   */
  @Override
  public String getRefreshToken( boolean refresh ) throws OidcException
  {
    if( !isEnabled() ) {
      return null;
    }

    AccessTokenData accessTokenData = getUpToDateAccessTokenData();
    synchronized( accessTokenData.getLock() ) {

      AccessTokenResponse accessTokenResponse = accessTokenData.getAccessTokenResponse();
      if( !refresh ) {
        return accessTokenResponse != null ? accessTokenResponse.getRefreshToken() : null;
      } else {
        if( refreshToken( accessTokenData ) != null ) {
          // Reads from the same response object that the private refreshToken passed to the
          // producer.
          return accessTokenResponse.getRefreshToken();
        }
      }

    }

    // Reached only when a refresh was requested and returned null.
    fireAccessTokenExpired();
    throw new OidcException( INVALID_TOKEN_MSG);
  }

  
  /**
   * The caller must have stored a RunningBrowserTask in accessTokenData.browserTask. Otherwise an
   * error is logged and null is returned. The task slot is cleared after the wait so another login
   * can be prepared.
   */
  protected AccessTokenResponse runBrowserAndWaitForTokenResponse( 
      AccessTokenData accessTokenData, IProgressMonitor monitor ) throws OidcException
  {
    RunningBrowserTask task = accessTokenData.browserTask.get();
    if( task == null ) {
      Logger.getLogger().error( "Task was not prepared before running browser" );
      return null;
    }
    
    // it should be already obtained, in other case we have to try... 
    if( accessTokenData._config == null ) {
      try {
        accessTokenData._config = createOidcConfiguration( accessTokenData );
        Logger.getLogger().debug( "OIDC configuration obtained from "
                                  + accessTokenData.authorizationData._issuerUrl );
      } catch( OidcException e ) {
        if( monitor.isCanceled() || task._cancelled.get() ) {
          accessTokenData.browserTask.set( null );
          return null;
        } else {
          throw e;
        }
      }
    }
    
    runBrowser( task,
                accessTokenData._config, accessTokenData.authorizationData, 
                accessTokenData.callbackServerData, monitor );
    // Blocks for at most what is left of the callback timeout, measured from the task's start
    // time.
    AccessTokenResponse response = task.waitForAccessTokenResponse();
    accessTokenData.browserTask.set( null );
    return response;
  }

  protected OidcConfiguration createOidcConfiguration( AccessTokenData accessTokenData ) 
      throws OidcException
  {
    // URI.create throws IllegalArgumentException for a malformed issuer string; it is not
    // converted to OidcException here.
    return new OidcConfiguration( URI.create( accessTokenData.authorizationData._issuerUrl ), _consoleHandler );
  }

  /**
   * Contacts the server only when a configuration, a response and a valid refresh token are all
   * present; otherwise it returns null. The new access token is read from the response object
   * given to the producer.
   */
  private String refreshToken( AccessTokenData accessTokenData ) throws OidcException
  {
    AccessTokenResponse tokenResponse = accessTokenData.getAccessTokenResponse();
    OidcConfiguration config = accessTokenData._config;
    if( config != null && tokenResponse != null && tokenResponse.isRefreshTokenValid() ) {
      try {
        BrowserAccessTokenProducer producer = createTokenProducer( accessTokenData, config );
        producer.refreshToken( accessTokenData.getAccessTokenResponse() );
        return tokenResponse.getAccessToken();
      } catch( OidcSessionNotActiveException ex ) {
        // Clearing the response makes the next getAvailableAccessToken try the storage file again.
        // Other OidcExceptions propagate to the caller.
        Logger.getLogger().debug( "Unable to refresh token: " + ex );
        // seems the session is already closed
        accessTokenData.setAccessTokenResponse( null );
      }
    }

    return null;
  }


  /**
   * Builds a producer from endpoints and client settings only, with no authorization code or PKCE,
   * which is the form used for refreshing.
   */
  protected BrowserAccessTokenProducer createTokenProducer( AccessTokenData accessTokenData, 
                                                            OidcConfiguration config )
  {
    return new BrowserAccessTokenProducer(
          config.getTokenEndpoint(),
          config.getLogoutEndpoint(),
          _consoleHandler,
          accessTokenData.authorizationData._clientId,
          accessTokenData.authorizationData._clientSecret,
          accessTokenData.authorizationData._scopes,
          getTokenStorageFile() );
  }


  protected File getTokenStorageFile()
  {
    // A new File is built on each call, in the context's local storage directory, under the
    // OIDC_FILE name.
    return new File( FileUtil.getLocalStorageDir( _context ), OIDC_FILE );
  }


  /**
   * verifyAndApplyToken accepts only AccessTokenData, so an implementation returning another
   * IOidcAccessData type cannot be applied.
   */
  @Override
  public abstract IOidcAccessData testRequestToken( String issuerUrl, String clientId, String clientSecret,
                                                    List<String> scopes, String callbackHost, int callbackPort,
                                                    int callbackTimeoutInSec )
    throws OidcException;


  /**
   * First checks that a token can be obtained, which may load the file or refresh. Then, under the
   * mutex, it rejects data whose settings no longer match the preferences, for example after the
   * preferences were edited during a login. Finally it installs the data, restarts the refresher
   * and fires availability outside the lock.
   */
  @Override
  public boolean verifyAndApplyToken( IOidcAccessData data ) throws OidcException
  {
    if( !( data instanceof AccessTokenData ) ) {
      Logger.getLogger().warn( "Wrong authorization data type" );
      return false;
    }
    
    AccessTokenData accessTokenData = (AccessTokenData) data;
    if( getAvailableAccessToken( accessTokenData ).getFirst() == null ) {
      return false;
    }

    synchronized( _dataMutex ) {
      if( !isUpToDateWithPreferences( accessTokenData ) ) {
        return false;
      }    
      _accessTokenData = accessTokenData;
      updateRefresher( accessTokenData );
    }

    fireAccessTokenAvailable( false );
    return true;
  }


  protected IOidcPreferences getOidcPreferences()
  {
    return OidcPreferences.get( _context );
  }

  /**
   * Never returns null. It throws OidcException when disabled or when credentials or scopes are
   * missing. A rebuilt data object has no token response, so earlier tokens come back only through
   * the storage file.
   */
  protected AccessTokenData getUpToDateAccessTokenData() throws OidcException
  {
    synchronized( _dataMutex ) {    
      if( _accessTokenData == null || !isUpToDateWithPreferences( _accessTokenData ) ) {
        AuthorizationData authData = getAuthorizationData();
        CallbackServerData callbackServerData = getCallbackServerData();
        _accessTokenData = new AccessTokenData( authData, callbackServerData );
        Logger.getLogger().debug( "Generated new access token data for "
                                  + authData._issuerUrl + " - " + authData._clientId );
      }
  
      return _accessTokenData;
    }
  }

  /**
   * Any single mismatch forces a rebuild. For example, changing the callback port from 8080 to
   * 8081 in the preferences makes this false, and the next call creates fresh data.
   */
  private boolean isUpToDateWithPreferences( AccessTokenData data )
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    if( oidcPrefs == null || !oidcPrefs.isEnabled() ) {
      return false;
    }

    String issuerUrl = oidcPrefs.getIssuerUri();
    String clientId = oidcPrefs.getClientId();
    String secret = oidcPrefs.getClientSecret();
    List<String> scopes = oidcPrefs.getScopes();

    if( !UString.equals( data.authorizationData._issuerUrl, issuerUrl ) ) {
      return false;
    }
    if( !UString.equals( data.authorizationData._clientId, clientId ) ) {
      return false;
    }
    if( !UString.equals( data.authorizationData._clientSecret, secret ) ) {
      return false;
    }
    if( !UObject.equals( data.authorizationData._scopes, scopes ) ) {
      return false;
    }
    if( !UString.equals( oidcPrefs.getCallbackServerHost(), data.callbackServerData.getHost() ) ) {
      return false;
    }
    if( data.callbackServerData.getPort() != oidcPrefs.getCallbackServerPort() ) {
      return false;
    }
    if( data.callbackServerData.getTimeoutInSec() != oidcPrefs.getCallbackServerTimeoutInSecond() ) {
      return false;
    }

    return true;
  }

  private AuthorizationData getAuthorizationData() throws OidcException
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    // Checked again here because the preferences can change between calls.
    assertOidcEnabled( oidcPrefs );

    return parseAuthorizationData(
      oidcPrefs.getIssuerUri(),
      oidcPrefs.getClientId(),
      oidcPrefs.getClientSecret(),
      oidcPrefs.getScopes() );
  }


  private CallbackServerData getCallbackServerData() throws OidcException
  {
    IOidcPreferences oidcPrefs = getOidcPreferences();
    assertOidcEnabled( oidcPrefs );
    return new CallbackServerData(
      oidcPrefs.getCallbackServerHost(),
      oidcPrefs.getCallbackServerPort(),
      oidcPrefs.getCallbackServerTimeoutInSecond() );
  }


  private void assertOidcEnabled( IOidcPreferences oidcPrefs ) throws OidcException
  {
    if( oidcPrefs != null && oidcPrefs.isEnabled() ) {
      return;
    }

    throw new OidcException( "OpenID Connect authorization is disabled" );
  }


  /**
   * The issuer URL and the client id are required and the scopes list must be non-empty. The
   * client secret is not checked, so it may be empty.
   */
  protected AuthorizationData parseAuthorizationData( String issuerUrl, String clientId, String clientSecret,
                                                    List<String> scopes )
    throws OidcException
  {

    if( UString.isEmpty( issuerUrl ) || UString.isEmpty( clientId ) ) {
      throw new OidcException( "OpenID Connect credentials are not set" );
    }

    if( UCollection.isEmpty( scopes ) ) {
      throw new OidcException( "OpenID Connect scopes are not set" );
    }
    return new AuthorizationData( issuerUrl, clientId, clientSecret, scopes );
  }


  /**
   * Builds the authorization URL with a PKCE challenge and a hex-encoded random state, submits the
   * callback listener, then opens the browser. It does not wait for the result;
   * waitForAccessTokenResponse does.
   */
  protected void runBrowser(
    final RunningBrowserTask task,
    final OidcConfiguration oidcConfiguration,
    final AuthorizationData authorizationData,
    final CallbackServerData callbackServerData,
    IProgressMonitor monitor
    )
    throws OidcException
  {
    final AtomicBoolean taskCancelled = task._cancelled;
    final HttpRequestUriServer server = task._server;
    try {
      Pkce pkce = Pkce.create();
      byte[] stateBytes = new byte[20];
      _randomState.nextBytes( stateBytes );
      final String state = CodecUtils.encodeHexString( stateBytes );
      // The redirect URI takes the configured host but the port the server reports, not the port
      // value from the preferences.
      final String callbackUrl = "http://" + callbackServerData.getHost()
                                          + ":" + server.getPort() + "/oauth2_callback";

      String authorizationEndpoint = oidcConfiguration.getAuthorizationEndpoint();

      StringBuilder browserUrl = new StringBuilder();
      browserUrl.append( authorizationEndpoint )
                .append( "?client_id=" )
                .append( authorizationData._clientId )
                .append( getScopesAsParameter( authorizationData ) )
                .append( "&response_type=code&redirect_uri=" )
                .append( callbackUrl )
                .append( "&code_challenge=" )
                .append( pkce.getCodeChallenge() )
                .append( "&code_challenge_method=" )
                .append( pkce.getCodeChallengeMethod() )
                .append( "&state=" )
                .append( state );

      // submit(Runnable, result) makes the future return dataReference once the job ends. Early
      // returns leave its object unset, which waitForAccessTokenResponse reads as null.
      final ObjectReference<AuthorizationResponse> dataReference = new ObjectReference<>();
      task._responseServerFuture = _executor.submit( new Runnable(){

        @Override
        public void run()
        {
          AuthorizationResponse authResponse = new AuthorizationResponse();
          try {
            String requestUri;
            try {
              requestUri = server.listenForHttpRequestUri();
            } catch( IOException e ) {
              // cancelTask closes the server socket, so an IOException after cancellation is
              // expected. Any other IOException is rethrown and wrapped by the Throwable handler
              // below.
              if( taskCancelled.get() ) {
                Logger.getLogger().info( "Server socket cancelled on port: " + server.getPort() );
                return;
              } else {
                throw e;
              }
            } finally {
              // Closed in finally, so each task serves exactly one callback request.
              IOUtils.close( server );
            }

            CallbackUriParser callbackUriParser = CallbackUriParser.parse( requestUri );
            String authorizationCode = callbackUriParser.getAuthorizationCode();
            String callbackState = callbackUriParser.getState();
            // A callback whose state differs from the one sent is rejected before any code
            // exchange.
            if( !state.equals( callbackState ) ) {
              Logger.getLogger().info( "Invalid state in callback URI. Expected state: " + state
                                       + ", callback state: " + callbackState );
              return;
            }

            // The code exchange sends the same callback URL used in the browser request, together
            // with the PKCE verifier.
            AccessTokenResponse response = new BrowserAccessTokenProducer(
              oidcConfiguration.getTokenEndpoint(),
              oidcConfiguration.getLogoutEndpoint(),
              _consoleHandler,
              authorizationData._clientId,
              authorizationData._clientSecret,
              authorizationData._scopes,
              authorizationCode,
              callbackUrl,
              pkce,
              getTokenStorageFile() ).createAccessToken();

            authResponse.setAccessTokenResponse( response );
            Logger.getLogger().info( "Access Token obtained (" + new Date() + ")" );
          } catch( OidcException oidce ) {
            authResponse.setException( oidce );
          } catch( Throwable thr ) {
            // Wrapping any other failure ensures the waiting side always receives an
            // OidcException.
            authResponse.setException( new OidcException( thr ) );
          }

          dataReference.setReferencedObject( authResponse );
        }
      }, dataReference );

      // The listener job is already submitted when the browser opens.
      runBrowser( browserUrl.toString(), monitor );

    } finally {
      // Runs even when building the URL or opening the browser threw. A cancelled monitor marks
      // the task and closes the server, so the listener exits through its cancellation branch.
      if( monitor.isCanceled() ) {
        taskCancelled.set( true );
        IOUtils.close( server );
      }
    }
  }


  private String getScopesAsParameter( AuthorizationData authorizationData )
  {
    // Scopes are joined with the "+" separator passed to OidcUtil.
    return "&scope=" + OidcUtil.scopesListToString( authorizationData._scopes, "+" );
  }


  /**
   * Opens the given redirect URI address in a browser.
   */
  protected abstract void runBrowser( String redirectUriAddress, IProgressMonitor monitor );


  @Override
  public boolean isReady()
  {
    return true;
  }


  @Override
  public void addServiceStateListener( IOidcStateListener listener )
  {
    _stateListeners.add( listener );
  }


  @Override
  public void removeServiceStateListener( IOidcStateListener listener )
  {
    _stateListeners.remove( listener );
  }


  /**
   * Notifies only on the false-to-true transition, so repeated calls while a token is available do
   * nothing. A throwing listener is logged and the rest are still called.
   */
  protected void fireAccessTokenAvailable( boolean firstAccessToken )
  {
    if( !_accessTokenAvailable.compareAndSet( false, true ) ) {
      return;
    }

    Logger.getLogger().debug( "OIDC access token becomes available, notifying listeners." );
    for( IOidcStateListener listener : _stateListeners ) {
      try {
        listener.accessTokenAvailable( firstAccessToken );
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
  }


  /**
   * Notifies only on the true-to-false transition, so several failing calls in a row produce one
   * notification.
   */
  protected void fireAccessTokenExpired()
  {
    if( !_accessTokenAvailable.compareAndSet( true, false ) ) {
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


  // should be called after 'setAccessTokenResponse'
  protected void updateRefresher( final AccessTokenData accessTokenData )
  {
    // Holding the mutex while stopping and replacing keeps a single refresher active. Endpoints
    // come from the data itself, so its configuration must already be set.
    synchronized( _dataMutex ) {
      if( _refresher != null ) {
        _refresher.stop();
      }
        
      AbstractAccessTokenProducer tokenProducer = new BrowserAccessTokenProducer(
                      accessTokenData.getTokenEndpoint(),
                      accessTokenData.getLogoutEndpoint(),
                      _consoleHandler,
                      accessTokenData.authorizationData._clientId,
                      accessTokenData.authorizationData._clientSecret,
                      accessTokenData.authorizationData._scopes,
                      getTokenStorageFile() );
        
      TokenRefresher refresher = new TokenRefresher( tokenProducer, 
                                      accessTokenData.getAccessTokenResponse() ) {
  
        @Override
        protected void onTokenExpired()
        {
          // Clearing the response makes the next getAccessToken fall back to the file and then to
          // a refresh.
          accessTokenData.setAccessTokenResponse( null );
          fireAccessTokenExpired();
        }
      };
  
      refresher.start();
      _refresher = refresher;
    }
  }
  

  // ========================================================================
  // Data classes
  // ========================================================================

  protected static class AuthorizationData
  {

    /**
     * References are kept as given; the scopes list is stored without copying.
     */
    final String _issuerUrl;
    final String _clientId;
    final String _clientSecret;
    final List<String> _scopes;


    AuthorizationData( String issuerUrl, String clientId, String clientSecret, List<String> scopes )
    {
      _issuerUrl = issuerUrl;
      _clientId = clientId;
      _clientSecret = clientSecret;
      _scopes = scopes;
    }
  }


  protected static class AuthorizationResponse
  {
    /**
     * The listener job sets either the response or the exception; the waiting thread reads it
     * after the future completes.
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


  public static class RunningBrowserTask
  {
    /**
     * Shared by the listener job, runBrowser's finally block and cancelTask, so an expected socket
     * close can be told apart from a real error.
     */
    private final AtomicBoolean _cancelled = new AtomicBoolean( false );

    /**
     * Set by runBrowser and read by cancelTask, possibly on another thread, hence volatile.
     */
    volatile Future<ObjectReference<AuthorizationResponse>> _responseServerFuture;
    private final long _startTime;
    private final long _serverTimeoutInSec;
    private final HttpRequestUriServer _server;

    /**
     * The start time is in milliseconds, matching System.currentTimeMillis in the timeout
     * calculation.
     */
    RunningBrowserTask( HttpRequestUriServer server, long startTime, int serverTimeoutInSec )
    {
      _startTime = startTime;
      _server = server;
      _serverTimeoutInSec = serverTimeoutInSec;
    }
    
    public boolean isCanceled()
    {
      return _cancelled.get();
    }
    
    public long getTimeout() {
      return _serverTimeoutInSec;
    }
    
    /**
     * The flag is set before the server is closed, so the listener's IOException is read as a
     * cancellation. Cancelling the future interrupts a job that is still running.
     */
    public void cancelTask() {
      _cancelled.set( true );
      IOUtils.close( _server );
      Future<ObjectReference<AuthorizationResponse>> future = _responseServerFuture;
      if( future != null ) {
        future.cancel( true );
      }
    }
    
    public AccessTokenResponse waitForAccessTokenResponse() throws OidcException
    {
      Future<ObjectReference<AuthorizationResponse>> future = _responseServerFuture;
      if( future == null ) {
        return null;
      }
      
      // Example: a 120 s timeout with the task started 30,000 ms ago gives 90,000 ms. Once the
      // time is used up the value is 0, and get times out unless the job has already finished.
      long timeout = Math.max( 0, _serverTimeoutInSec * 1000 - ( System.currentTimeMillis() - _startTime ) );
      Logger.getLogger().debug( "Start server future and wait for accesss token with timeout: " 
                                + timeout + " [ms]" );
      try {
        AuthorizationResponse authResponse = future.get( timeout, TimeUnit.MILLISECONDS ).getReferencedObject();
        // Null means the listener returned early, because it was cancelled or the state did not
        // match.
        if( authResponse == null ) {
          return null;
        } else if( authResponse.getException() != null ) {
          throw authResponse.getException();
        } else {
          return authResponse.getAccessTokenResponse();
        }
      } catch( TimeoutException te ) {
        // Cancelling on timeout closes the server and frees its port.
        cancelTask();
        throw new OidcTimeoutException( Messages.OIDC_BROWSER_TIMEOUT, te );
      } catch( ExecutionException ee ) {
        Throwable cause = ee.getCause();
        if( cause instanceof OidcException ) {
          throw (OidcException) cause;
        } else {
          throw new OidcException( "Exception thrown when creating access token response", cause );
        }
      } catch( CancellationException ce ) {
        // A cancellation or interrupt is an expected end when cancelTask was used; otherwise it
        // becomes an error.
        if( _cancelled.get() ) {
          return null;
        } else {
          throw new OidcException( "Waiting for access token response was unexpectedly cancelled" );
        }
      } catch( InterruptedException ie ) {
        if( _cancelled.get() ) {
          return null;
        } else {
          throw new OidcException( "Creating access token response interrupted", ie );
        }
      }
    }
  }
  

  // ========================================================================
  // Fields and constants
  // ========================================================================  

  public static final String OIDC_FILE = "oidc";

  private static final String INVALID_TOKEN_MSG = "Access token and refresh token are invalid";
  
  /**
   * Both values null; callers test only getFirst().
   */
  private static final Pair<String, Boolean> EMPTY = new Pair<>(null, null);

}
