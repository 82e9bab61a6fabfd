/*
 * Supplies OIDC access, ID and refresh tokens, creating and refreshing them on demand. Each public
 * token method first calls initialize(). On the first call, initialize() validates the
 * authorization data and builds the token producer for the configured mode, and it records any
 * failure so that later calls throw the same error again. Under one mutex, the cached
 * AccessTokenResponse is reused, refreshed in place or replaced. Replacing it restarts the
 * TokenRefresher and marks the session as owned by this process, which is what lets dispose() log
 * it out. If a refresh token was supplied, the first token request tries to start from that token
 * before falling back to a full token creation.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.IOidcPreferences;
import com.ellelia.xtest.common.preferences.IOidcPreferences.OidcCLIMode;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;

/**
 * Service for handling OIDC access tokens.
 */
public class OidcService implements IOidcService, IDiagnosableService, IParasoftServiceWithDispose
{
  /**
   * When the authorization data carries a refresh token, the one-shot flag is set and
   * getAccessToken() runs at once through a SafeRunnable, so the refresh-token start-up happens
   * during construction instead of on the first caller's request.
   */
  public OidcService( AuthorizationData authData, IConsoleHandler consoleHandler, AbstractOidcLogEventListener consoleListener )
  {
    _consoleHandler = consoleHandler;
    _authData = authData;
    _consoleEventListener = consoleListener;
    if( _authData != null && _authData._refreshToken != null ) {
      _initializeWithRefreshToken = true;

      // Warm-up: initialize the token producer and obtain tokens using the refresh token
      new SafeRunnable() {
        @Override
        protected void runImpl() throws Throwable
        {
          getAccessToken();
        }
      }.run();
    }
  }

  /**
   * Four cases decide the result. If the cached response has a valid access token, it is returned
   * as is. If only the refresh token is still valid, the producer refreshes the response in place.
   * If both have expired, createAccessTokenResponse() replaces the response and restarts the
   * refresher. If nothing is cached yet, the refresh-token start-up is tried once and a full
   * creation follows if it yields null.
   */
  @Override
  public String getAccessToken() throws OidcException
  {
    initialize();
    synchronized( _MUTEX ) {
      if( _accessTokenResponse != null ) {
        if( !_accessTokenResponse.isAccessTokenValid() ) {
          if( _accessTokenResponse.isRefreshTokenValid() ) {
            _tokenProducer.refreshToken( _accessTokenResponse );
          } else {
            _accessTokenResponse = createAccessTokenResponse();
          }
        }
      } else {
        if( _initializeWithRefreshToken ) {
          Logger.getLogger().debug( "Using refresh token for initialization" );
          _accessTokenResponse = createAccessTokenResponseFromRefreshToken();
          // The flag is cleared even when the refresh-token attempt returned null, so a failed
          // start-up is never retried; the next step falls through to a full creation.
          _initializeWithRefreshToken = false;
        }
        if( _accessTokenResponse == null ) {
          _accessTokenResponse = createAccessTokenResponse();
        }
      }
      return _accessTokenResponse.getAccessToken();
    }
  }

  /**
   * Calls getAccessToken() only so the cached response exists and is current; the ID token is then
   * read from that same response.
   */
  @Override
  public String getIdToken() throws OidcException
  {
    getAccessToken();
    return _accessTokenResponse != null ? _accessTokenResponse.getIdToken() : null;
  }

  @Override
  public String getAuthorizationEndpoint()
  {
    // Stays null until initialize() has created the configuration inside createTokenProducer().
    return _oidcConfiguration != null ? _oidcConfiguration.getAuthorizationEndpoint() : null;
  }

  @Override
  public String getTokenEndpoint()
  {
    return _oidcConfiguration != null ? _oidcConfiguration.getTokenEndpoint() : null;
  }

  /**
   * Seeds a response that holds only the stored refresh token and asks the producer to refresh it
   * in place. On success, a TokenRefresher starts for that response. Any exception is logged at
   * debug level and yields null, which lets getAccessToken() fall back to
   * createAccessTokenResponse(). _removeSession is not set here, so dispose() does not log out a
   * session that started from an external refresh token.
   */
  private AccessTokenResponse createAccessTokenResponseFromRefreshToken()
  {
    AccessTokenResponse accessTokenResponse = new AccessTokenResponse( null, _authData._refreshToken, 0, 60, null );
    try {
      _tokenProducer.refreshToken( accessTokenResponse );
      _refresher = new TokenRefresher( _tokenProducer, accessTokenResponse );
      _refresher.start();
    } catch( Exception ex ) {
      Logger.getLogger().debug( "Unable to initialize using refresh token: " + ex.getMessage() );
      return null;
    }
    String tokenEndpoint = _oidcConfiguration.getTokenEndpoint();
    // The user name is decoded from the refreshed ID token and access token, and it is shown on
    // the console together with the token endpoint.
    String userName = OidcUtil.decodeUserNameFromIdToken( accessTokenResponse.getIdToken(), accessTokenResponse.getAccessToken() );
    OidcUtil.writeOnConsole( _consoleHandler.getConsole(), NLS.getFormatted( Messages.OIDC_TOKEN_OBTAINED, userName, tokenEndpoint ) );
    Logger.getLogger().info( "Initialization using refresh token for user: " + userName + " from: " + tokenEndpoint + " completed" );
    return accessTokenResponse;
  }

  /**
   * With refresh false, only the cached refresh token is returned, or null, and nothing is
   * created. With refresh true, the token is refreshed if it is still valid; otherwise a new
   * response is created. The nested call to refreshToken() takes _MUTEX again, which works because
   * Java monitors are reentrant.
   */
  @Override
  public String getRefreshToken( boolean refresh ) throws OidcException
  {
    initialize();
    synchronized( _MUTEX ) {
      if( refresh ) {
        if( _accessTokenResponse != null && _accessTokenResponse.isRefreshTokenValid() ) {
          this.refreshToken();
        } else {
          _accessTokenResponse = createAccessTokenResponse();
        }
      }
      return _accessTokenResponse != null ? _accessTokenResponse.getRefreshToken() : null;
    }
  }

  /**
   * The previous refresher is stopped before the new one starts, so each replacement leaves only
   * the new response being refreshed. The callers shown here call this under _MUTEX.
   */
  protected AccessTokenResponse createAccessTokenResponse() throws OidcException
  {
    if( _refresher != null ) {
      _refresher.stop();
    }
    _removeSession = true;
    AccessTokenResponse accessTokenResponse = _tokenProducer.createAccessToken();
    _refresher = new TokenRefresher( _tokenProducer, accessTokenResponse );
    _refresher.start();

    return accessTokenResponse;
  }

  /**
   * Does nothing when no response is cached or its refresh token has expired; it never creates a
   * new response.
   */
  @Override
  public void refreshToken() throws OidcException
  {
    initialize();
    synchronized( _MUTEX ) {
      if( _accessTokenResponse != null && _accessTokenResponse.isRefreshTokenValid() ) {
        _tokenProducer.refreshToken( _accessTokenResponse );
      }
    }
  }

  public IConsoleHandler getConsoleHandler()
  {
    return _consoleHandler;
  }

  @Override
  public boolean isEnabled()
  {
    // An identity comparison with the DISABLED sentinel that AuthorizationData.create() returns
    // for disabled preferences.
    return _authData != AuthorizationData.DISABLED;
  }

  /**
   * The disabled check throws before the lock is taken. Validation and its console error message
   * happen only on the first call. Token producer creation is attempted only once, and its
   * exception is stored so that every later call rethrows it without trying again. _isInitialized
   * becomes true only when both steps have succeeded.
   */
  private void initialize() throws OidcException
  {
    if( !isEnabled() ) {
      throw new OidcException( "OIDC Service is disabled" );
    }

    synchronized( _MUTEX ) {
      if( _isInitialized ) {
        return;
      }

      // fill paramsValRes if it is the first time
      if( _paramsValidationResult == null ) {
        if( _consoleEventListener != null ) {
          _consoleEventListener.logOidcMode( _authData._oidcCLIMode );
        }
        _paramsValidationResult = validateParameters();

        if( !_paramsValidationResult.isValid() ) {
          OidcUtil.writeOnConsole( _consoleHandler.getConsole(), _paramsValidationResult._errorMessage, MessageSeverity.HIGH );
        }
      }

      // check paramsValRes and throw an error if invalid
      if( !_paramsValidationResult.isValid() ) {
        throw new OidcInvalidArgumentsException( _paramsValidationResult._errorMessage, _paramsValidationResult._cause );
      }

      // create the token producer unless an earlier attempt already failed
      if( _createTokenProducerError == null ) {
        try {
          _tokenProducer = createTokenProducer();
        } catch( OidcException ex ) {
          Logger.getLogger().error( "Unable to create OIDC token producer: " + ex.getMessage() );
          _createTokenProducerError = ex;
        }
      }

      // check _createTokenProducerError and throw an error if invalid
      if( _createTokenProducerError != null ) {
        Logger.getLogger().warn( "Unable to create OIDC token producer: " + _createTokenProducerError.getMessage() );
        throw _createTokenProducerError;
      }
      _isInitialized = true;
    }
  }

  /**
   * The configuration has to be assigned first, because createTokenProducerInstance() reads the
   * token, logout and device-code endpoints from _oidcConfiguration.
   */
  protected AbstractAccessTokenProducer createTokenProducer() throws OidcException
  {
    _oidcConfiguration = createOidcConfiguration();
    return createTokenProducerInstance();
  }

  /**
   * The Certificate mode uses the KeyStore that validateParameters() loaded into the authorization
   * data. DeviceCode and any other mode without its own case get the device-code producer. If that
   * producer fails, the not-supported message goes to the listener before the exception is
   * rethrown.
   */
  protected AbstractAccessTokenProducer createTokenProducerInstance() throws OidcException
  {
    switch( _authData._oidcCLIMode ) {
    case Certificate:
      return new CertificateAccessTokenProducer( _oidcConfiguration.getTokenEndpoint(), _oidcConfiguration.getLogoutEndpoint(), _consoleHandler, _authData._clientId,
                                                 _authData._clientSecret, _authData._scopes, _authData._loadedKeyStore, _authData._keyStorePassword,
                                                 _authData._keyStoreAlias, _consoleEventListener );
    case Offline:
      return new OfflineAccessTokenProducer( _oidcConfiguration.getTokenEndpoint(), _oidcConfiguration.getLogoutEndpoint(), _consoleHandler, _authData._clientId,
                                             _authData._clientSecret, _authData._scopes, _consoleEventListener );
    case DeviceCode:
    default:
      try {
        return new DeviceCodeAccessTokenProducer( _oidcConfiguration.getTokenEndpoint(), _oidcConfiguration.getLogoutEndpoint(),
                                                  _oidcConfiguration.getDeviceCodeEndpoint(), _consoleHandler, _authData._clientId, _authData._clientSecret,
                                                  _authData._scopes, _authData._deviceCodeStorageFile, _consoleEventListener );
      } catch( OidcException ex ) {
        if( _consoleEventListener != null ) {
          _consoleEventListener.logToConsole( Messages.OIDC_DEVICECODE_NOT_SUPPORTED );
        }
        throw ex;
      }
    }
  }

  /**
   * Returns the first failing check. The issuer URI must be non-blank and must parse. Parsing also
   * stores the URI for createOidcConfiguration(). Then the client ID must be non-blank.
   * Mode-specific checks run only outside a sub-process. In those checks, Certificate needs an
   * existing, loadable key store, DeviceCode problems only produce warnings, and any other mode,
   * including Offline, is rejected.
   */
  protected ParamsValidationResult validateParameters()
  {
    if( UString.isEmptyTrimmed( _authData._issuerUri ) ) {
      return ParamsValidationResult.create( NLS.getFormatted( Messages.MISSING_OIDC_ISSUER_URI ) );
    }
    try {
      _authData._validIssuerURI = URI.create( _authData._issuerUri );
    } catch( Exception exc ) {
      return ParamsValidationResult.create( NLS.getFormatted( Messages.INVALID_OIDC_ISSUER_URI, _authData._issuerUri ), exc );
    }

    if( UString.isEmptyTrimmed( _authData._clientId ) ) {
      return ParamsValidationResult.create( NLS.getFormatted( Messages.MISSING_OIDC_CLIENT_ID ) );
    }

    if( !_authData._isSubProcess ) {
      switch( _authData._oidcCLIMode ) {
      case Certificate:
        // _keyStoreFile is never null, because the constructor turns a null path into an empty
        // one, so an unset key store shows up here as an empty path.
        if( UString.isEmptyTrimmed( _authData._keyStoreFile.getPath() ) ) {
          return ParamsValidationResult.create( NLS.getFormatted( Messages.MISSING_OIDC_KEY_STORE ) );
        }
        if( !_authData._keyStoreFile.exists() ) {
          return ParamsValidationResult.create( NLS.getFormatted( Messages.NO_OIDC_KEY_STORE, _authData._keyStoreFile.getAbsolutePath() ) );
        }
        try {
          loadKeystore();
        } catch( Exception exc ) {
          return ParamsValidationResult.create( NLS.getFormatted( Messages.UNABLE_LOAD_OIDC_KEY_STORE, _authData._keyStoreFile.getAbsolutePath() ), exc );
        }
        break;
      case DeviceCode:
        File tokenStorage = _authData._deviceCodeStorageFile;
        if( !tokenStorage.exists() ) {
          // Failing to create the device-code storage file, or the file lacking read or write
          // access, is reported to the log and the listener but does not make validation fail.
          try {
            tokenStorage.createNewFile();
          } catch( IOException ioe ) {
            String message = NLS.getFormatted( Messages.OIDC_DEVICE_STORAGE_FILE_CREATE_ERROR, tokenStorage.getAbsolutePath() );
            Logger.getLogger().warn( message, ioe );
            if( _consoleEventListener != null ) {
              _consoleEventListener.logDeviceCodeStorageFileError( message );
            }
          }
        } else {
          if( !tokenStorage.canRead() ) {
            String message = NLS.getFormatted( Messages.OIDC_DEVICE_STORAGE_FILE_READ_ERROR, tokenStorage.getAbsolutePath() );
            Logger.getLogger().warn( message );
            if( _consoleEventListener != null ) {
              _consoleEventListener.logDeviceCodeStorageFileError( message );
            }
          }
          if( !tokenStorage.canWrite() ) {
            String message = NLS.getFormatted( Messages.OIDC_DEVICE_STORAGE_FILE_WRITE_ERROR, tokenStorage.getAbsolutePath() );
            Logger.getLogger().warn( message );
            if( _consoleEventListener != null ) {
              _consoleEventListener.logDeviceCodeStorageFileError( message );
            }
          }
        }
        break;
      default:
        return ParamsValidationResult.create( NLS.getFormatted( Messages.OIDC_MODE_NOT_SUPPORTED, _authData._oidcCLIMode ) );
      }
    }

    return ParamsValidationResult.VALID;
  }

  protected TokenRefresher getRefresher()
  {
    return _refresher;
  }

  /**
   * Replaces the reference without stopping the refresher that was there before.
   */
  protected void setRefresher( TokenRefresher refresher )
  {
    _refresher = refresher;
  }

  protected AbstractAccessTokenProducer getTokenProducer()
  {
    return _tokenProducer;
  }

  protected void setOidcConfiguration( OidcConfiguration oidcConfiguration )
  {
    _oidcConfiguration = oidcConfiguration;
  }

  protected void loadKeystore() throws IOException, GeneralSecurityException
  {
    // Stores the loaded KeyStore in the authorization data, where createTokenProducerInstance()
    // picks it up for the certificate producer.
    _authData._loadedKeyStore = OidcUtil.loadKeystore( _authData._keyStoreFile, _authData._keyStorePassword );
  }

  protected OidcConfiguration createOidcConfiguration() throws OidcException
  {
    // _validIssuerURI is set only by a successful validateParameters(), so reaching this point
    // without it means the validation step was skipped.
    if( _authData._validIssuerURI == null )
      throw new OidcException( "Internal problem with OIDC configuration." );
    return new OidcConfiguration( _authData._validIssuerURI, _consoleHandler );
  }

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context )
  {
    return OidcServiceDiagnostics.getServiceSettings( context );
  }

  /**
   * The verbosity level is not used; every level returns the same text.
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level )
  {
    return OidcServiceDiagnostics.getDiagnosticInfo( context );
  }

  /**
   * Logs out only when three things hold: this process created the session (_removeSession),
   * logout is enabled by the environment variable, and the configuration has a logout endpoint. A
   * failed logout only produces a warning.
   */
  @Override
  public void dispose()
  {
    if( !_removeSession ) {
      return;
    }
    final String logoutEndpoint = _oidcConfiguration != null ? _oidcConfiguration.getLogoutEndpoint() : null;
    if( isLogoutEnabled() && logoutEndpoint != null ) {
      try {
        _tokenProducer.logout( _accessTokenResponse );
      } catch( OidcException e ) {
        // Not flagging an error
        Logger.getLogger().warn( "Couldn't delete OIDC session from the server" );
      }
    }
  }

  private static boolean isLogoutEnabled()
  {
    // Boolean.parseBoolean is true only for "true" in any letter case, so an unset variable (null)
    // leaves logout disabled.
    return Boolean.parseBoolean( System.getenv( "PARASOFT_OIDC_LOGOUT_ENABLED" ) );
  }

  protected boolean getRemoveSession()
  {
    return _removeSession;
  }

  private final IConsoleHandler _consoleHandler;
  private final AuthorizationData _authData;
  /**
   * Null until the first initialize(); after that it holds the cached outcome that every later
   * call checks again.
   */
  private ParamsValidationResult _paramsValidationResult;
  /**
   * Keeps the first producer-creation failure so that initialize() rethrows it instead of trying
   * again.
   */
  private OidcException _createTokenProducerError;
  private boolean _isInitialized;
  private boolean _initializeWithRefreshToken;

  // we should remove session only if we create it in this process
  private boolean _removeSession;

  private OidcConfiguration _oidcConfiguration;
  private AbstractAccessTokenProducer _tokenProducer;
  /**
   * Read and replaced under _MUTEX by the token methods.
   */
  private AccessTokenResponse _accessTokenResponse;
  private TokenRefresher _refresher;
  private AbstractOidcLogEventListener _consoleEventListener;
  private final Object _MUTEX = new Object();

  /**
   * A snapshot of the OIDC preferences, plus working values that validation fills in: the parsed
   * issuer URI and the loaded KeyStore. Only the refresh token, the sub-process flag and these
   * working values can change after construction.
   */
  public static class AuthorizationData
  {
    private final String _issuerUri;
    private final String _clientId;
    private final String _clientSecret;
    private final List<String> _scopes;
    private final File _keyStoreFile;
    private final String _keyStorePassword;
    private final String _keyStoreAlias;
    private final IOidcPreferences.OidcCLIMode _oidcCLIMode;
    private final File _deviceCodeStorageFile;
    private String _refreshToken;
    private boolean _isSubProcess = false;

    // working variables
    private KeyStore _loadedKeyStore = null;
    private URI _validIssuerURI = null;

    private static final String _KEY_SEPARATOR = "::";

    /**
     * A null key store path, storage file path or password becomes an empty value, so the File
     * objects and the hashCode calls in getUniqueKey() never see null.
     */
    private AuthorizationData( String issuerUri, String clientId, String clientSecret, List<String> scopes, String keyStorePath, String keyStorePassword,
                               String keyStoreAlias, OidcCLIMode oidcCLIMode, String deviceTokenStorageFile )
    {
      _issuerUri = issuerUri;
      _clientId = clientId;
      _clientSecret = clientSecret;
      _scopes = scopes;
      _oidcCLIMode = oidcCLIMode;
      _deviceCodeStorageFile = new File( deviceTokenStorageFile == null ? "" : deviceTokenStorageFile );
      _keyStoreFile = new File( keyStorePath == null ? "" : keyStorePath );
      _keyStorePassword = keyStorePassword == null ? "" : keyStorePassword;
      _keyStoreAlias = keyStoreAlias;
    }

    /**
     * Joins the settings with "::". The secret, the password and the storage file path go in only
     * as hash codes, and the secret only when it is non-blank. For example, issuer "iss", client
     * "cli", a blank secret and scopes [openid] give a key that starts "iss::cli::[openid]::",
     * followed by the key store path, the password hash, the mode and the path hash.
     */
    public String getUniqueKey()
    {
      String key = _issuerUri + _KEY_SEPARATOR + _clientId;
      if( UString.isNonEmptyTrimmed( _clientSecret ) ) {
        key += _KEY_SEPARATOR + _clientSecret.hashCode(); // don't want to keep sensitive value in the memory
      }
      key += _KEY_SEPARATOR + _scopes;
      key += _KEY_SEPARATOR + _keyStoreFile.getAbsolutePath() + _KEY_SEPARATOR + _keyStorePassword.hashCode(); // don't want to keep sensitive value in the memory
      key += _KEY_SEPARATOR + _oidcCLIMode;
      key += _KEY_SEPARATOR + _deviceCodeStorageFile.getAbsolutePath().hashCode();

      return key;
    }

    /**
     * Has to be called before the service is constructed, because the constructor's warm-up checks
     * _refreshToken. A true sub-process flag makes validation skip all mode-specific checks.
     */
    public void setRefreshToken( String refreshToken, boolean isSubProcess )
    {
      _refreshToken = refreshToken;
      _isSubProcess = isSubProcess;
    }

    public File getDeviceCodeStorageFile()
    {
      return _deviceCodeStorageFile;
    }

    public OidcCLIMode getMode()
    {
      return _oidcCLIMode;
    }

    protected static AuthorizationData create( IOidcPreferences prefs )
    {
      if( !prefs.isEnabled() ) {
        return DISABLED;
      }
      return new AuthorizationData( prefs.getIssuerUri(), prefs.getClientId(), prefs.getClientSecret(), prefs.getScopes(), prefs.getKeyStorePath(),
                                    prefs.getKeyStorePassword(), prefs.getKeyStoreAlias(), prefs.getOidcCLIMode(), prefs.getDeviceCodeTokenFile() );
    }

    /**
     * A sentinel with every setting null and the first mode constant; isEnabled() recognises it by
     * identity.
     */
    public final static AuthorizationData DISABLED = new AuthorizationData( null, null, null, null, null, null, null, OidcCLIMode.values()[0], null );
  }

  protected static class ParamsValidationResult
  {
    private final String _errorMessage;
    private final Throwable _cause;

    private ParamsValidationResult( String errorMessage, Throwable cause )
    {
      _errorMessage = errorMessage;
      _cause = cause;
    }

    /**
     * Any error message that is not empty makes the result invalid; VALID carries a null message.
     */
    boolean isValid()
    {
      return UString.isEmpty( _errorMessage );
    }

    static ParamsValidationResult create( String errorMessage )
    {
      return new ParamsValidationResult( errorMessage, null );
    }

    static ParamsValidationResult create( String errorMessage, Throwable cause )
    {
      return new ParamsValidationResult( errorMessage, cause );
    }

    final static ParamsValidationResult VALID = create( null, null );

  }

}
