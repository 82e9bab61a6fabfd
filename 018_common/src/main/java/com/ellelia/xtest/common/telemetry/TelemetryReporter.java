/*
 * Reports usage events to a telemetry backend through a client that is created lazily, after
 * deciding once at construction whether reporting can ever be enabled. The constructor finds the
 * connection string, checks the opt-out environment variable, the opt-out system property and the
 * client factory, and in command-line runs arranges a one-time console notice. Each reportEvent
 * call first refreshes the company name from the event. If the preference or an active trial
 * license enables reporting, it then merges default, configured and event properties and passes
 * them to the client. The company name is stored encrypted in a local properties file, and user
 * and session ids are computed once and cached.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.telemetry.ITelemetryClient;
import com.ellelia.xtest.common.api.telemetry.ITelemetryClientCreator;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.api.telemetry.ITelemetryEvent;
import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Only reportEvent and updateCompanyName are synchronized on this instance; the other lazy getters
 * fill their fields without locking.
 */
public class TelemetryReporter implements ITelemetryReporter, IDiagnosableService, IParasoftServiceWithDispose {

  /**
   * Service context
   */
  private final IParasoftServiceContext _context;

  /**
   * Telemetry configuration
   */
  private final ITelemetryConfiguration _config;

  /**
   * Telemetry client creator
   */
  private final ITelemetryClientCreator _tcCreator;

  /**
   * Telemetry backend connection string
   */
  private final String _connectionString;

  /**
   * True if user has not disabled telemetry prior to this moment and if underlying
   * technology to report events is available.
   */
  private final boolean _canBeEnabled;

  /**
   * Delegate client
   */
  ITelemetryClient _telemetryClient = null;

  /**
   * Common properties added to each event.
   */
  private Map<String, String> _defaultProperties = null;

  /**
   * If set, it's included in all events as 'xtest.common.company'.
   */
  private String _companyName = null;

  /**
   * User ID - from preferences, or hash of host name + user name.
   */
  private String _userId = null;

  /**
   * Session ID - from preferences, or hash of user ID + current time.
   */
  private String _sessionId = null;

  /**
   * Count of requests to report event.
   * @see {@link #reportEvent(String, Map, Map)}
   */
  private volatile int _reportCounter = 0;

  /**
   * Count of requests to report event actually reported.
   */
  private volatile int _trackCounter = 0;

  /**
   * Environment variable. If not null and not equal to "0" or "false" telemetry will be disabled.
   */
  public static final String TELEMETRY_DISABLED_ENV = "PARASOFT_TELEMETRY_DISABLED";

  /**
   * Environment variable used to provide connection string for this reporter.
   */
  public static final String TELEMETRY_CONNECTION_STRING_ENV = "PARASOFT_TELEMETRY_CONNECTION_STRING";

  /**
   * Java property. If not null and not equal to "0" or "false" telemetry will be disabled.
   */
  public static final String TELEMETRY_DISABLED_PROPERTY = "parasoft.telemetry.disabled";

  /**
   * Key for message displayed in console in CMD mode. It should be shown only once.
   */
  private static final String _TELEMETRY_MSG_KEY = "telemetry_msg";

  /**
   * Names the local storage directory that holds cache.properties, the file with the encrypted
   * company name.
   */
  public static final String STATE_MODULE_ID = "com.ellelia.xtest.common.telemetry";

  /**
   * _connectionString must be set before _canBeEnabled, which tests it; when telemetry cannot be
   * enabled the company name stays null and no console notice is arranged.
   */
  public TelemetryReporter( final IParasoftServiceContext context ) {
    _context = context;
    _config = UTelemetry.getTelemetryConfiguration();
    _tcCreator = ServiceUtil.getService( ITelemetryClientCreator.class, context );

    _connectionString = findConnectionString( _config );
    _canBeEnabled = checkIfTelemetryCanBeEnabled( _connectionString, _tcCreator );

    if( _canBeEnabled ) {
      _companyName = findCompanyName( _context );

      // The notice appears only in command-line runs that an IDE does not control.
      if( UApplication.isCommandLineMode() && !IdeRuntimeUtil.isIdeControlled( context ) ) {
        // If is explicitly enabled, display message about this once.
        final String telemetryEnabledProperty = context.getPreferences().getProperty( "usage.reporting.enabled" );
        // Boolean.valueOf accepts "true" in any case, so "TRUE" shows the enabled notice, while
        // any other value such as "yes" falls through to the trial-license listener.
        if( telemetryEnabledProperty != null && Boolean.valueOf( telemetryEnabledProperty ) ) {
          ConsoleUtil.writeMessageOnce( context, Messages.TELEMETRY_ENABLED_CONSOLE_INFO,
              MessageSeverity.LOW, _TELEMETRY_MSG_KEY );
        }
        else {
          // If is enabled by trial license register listener to display message on change.
          UTelemetry.addListener( new ITelemetryListener() {

            @Override
            public void isEnabledByTrialLicenseChanged( Boolean isTrial ) {
              if( isTrial == null ) {
                // do nothing and wait for valid message
                return;
              }

              if( isTrial ) {
                // This notice, the disabled notice and the explicit-enable notice all use the same
                // message key.
                ConsoleUtil.writeMessageOnce( context, Messages.TELEMETRY_ENABLED_TRIAL_CONSOLE_INFO, _TELEMETRY_MSG_KEY );
              }
              else {
                ConsoleUtil.writeMessageOnce( context, Messages.TELEMETRY_DISABLED_CONSOLE_INFO, _TELEMETRY_MSG_KEY );
              }
              UTelemetry.removeListener( this );
            }

          } );
        }

      }
    }
  }

  /**
   * Goes through the overridable isTrialLicenseActive, so a subclass can change what isEnabled
   * sees.
   */
  private boolean isEnabledByTrialLicense() {
    return isTrialLicenseActive();
  }

  /**
   * @return If trial license is activated or not.
   */
  protected boolean isTrialLicenseActive() {
    return UTelemetry.isTrialLicenseActive();
  }

  /**
   * The environment variable wins whenever it is non-null; otherwise the configuration's string is
   * used, and null results when neither exists, which makes checkIfTelemetryCanBeEnabled return
   * false.
   */
  private String findConnectionString( ITelemetryConfiguration config ) {
    String connectionString;

    connectionString = decryptIfEncrypted( getConnectionStringEnvValue() );
    if( connectionString != null ) {
      Logger.getLogger().info( "Setting connection string by environment variable" );
      return connectionString;
    }

    if( config != null ) {
      connectionString = decryptIfEncrypted( config.getConnectionString() );
      Logger.getLogger().info( "Setting connection string by configuration service" );
    }

    return connectionString;
  }

  /**
   * Only non-empty values that CryptUtil recognizes as encrypted are decrypted; plain values pass
   * through unchanged, and if decryption throws, the original encrypted text is returned.
   */
  private String decryptIfEncrypted( String value ) {
    if( UString.isNonEmpty( value ) && CryptUtil.isEncryptedPassword( value ) ) {
      try {
        return CryptUtil.decryptPassword( value );
      }
      catch( UnsupportedEncodingException uee ) {
        Logger.getLogger().error( uee );
      }
    }
    return value;
  }

  /**
   * Checks run in a fixed order, and the first one that fails logs its reason and returns false:
   * missing connection string, disabling environment variable, disabling system property, absent
   * factory, invalid factory.
   */
  private boolean checkIfTelemetryCanBeEnabled( String connectionString, ITelemetryClientCreator tcCreators ) {
    if( UString.isEmpty( connectionString ) ) {
      Logger.getLogger().info( "Telemetry cannot be enabled because of missing connection string" );
      return false;
    }

    String telemetryDisabledEnvValue = getTelemetryDisabledEnvValue();
    // Only the exact strings "0" and "false" leave telemetry allowed; the comparison is
    // case-sensitive, so "FALSE" or "no" disables it.
    if( telemetryDisabledEnvValue != null
        && !"0".equals( telemetryDisabledEnvValue )
        && !"false".equals( telemetryDisabledEnvValue ) ) {
      Logger.getLogger().info( "Telemetry is disabled by environment variable" );
      return false;
    }

    String telemetryDisabledPropertyValue = getTelemetryDisabledPropertyValue();
    if( telemetryDisabledPropertyValue != null
        && !"0".equals( telemetryDisabledPropertyValue )
        && !"false".equals( telemetryDisabledPropertyValue ) ) {
      Logger.getLogger().info( "Telemetry is disabled by java property" );
      return false;
    }

    if( tcCreators == null ) {
      Logger.getLogger().info( "Telemetry cannot be enabled because there is no factory for Telemetry Client" );
      return false;
    }

    if( !tcCreators.isValid() ) {
      Logger.getLogger().info( "Telemetry cannot be enabled because factory for Telemetry Client is not valid" );
      return false;
    }

    return true;
  }

  /**
   * Returns environment variable value (declared as TELEMETRY_CONNECTION_STRING_ENV).
   */
  protected String getConnectionStringEnvValue() {
    // Environment and property reads go through protected methods, so subclasses can supply values
    // without touching the real process environment.
    return System.getenv( TELEMETRY_CONNECTION_STRING_ENV );
  }

  /**
   * Returns environment variable value (declared as TELEMETRY_DISABLED_ENV).
   */
  protected String getTelemetryDisabledEnvValue() {
    return System.getenv( TELEMETRY_DISABLED_ENV );
  }

  /**
   * Returns java property value (declared as TELEMETRY_DISABLED_PROPERTY).
   */
  protected String getTelemetryDisabledPropertyValue() {
    return System.getProperty( TELEMETRY_DISABLED_PROPERTY );
  }

  /**
   * A settings value counts only if it is stored in encrypted form, because decryptCompanyName
   * returns null for plain text; otherwise the local cache file is tried. The logs show the
   * re-encrypted value, not the plain name.
   */
  private static String findCompanyName( IParasoftServiceContext context ) {
    String companyName = decryptCompanyName( context.getPreferences().getProperty( "usage.reporting.company.id" ) );
    if( companyName != null ) {
      Logger.getLogger().debug( "Found company id in settings: " + CryptUtil.encryptPassword( companyName ) );
    }
    else {
      companyName = getCachedCompanyName( context );
      if( companyName != null ) {
        Logger.getLogger().debug( "Found company id in cache: " + CryptUtil.encryptPassword( companyName ) );
      }
      else {
        Logger.getLogger().debug( "Cannot find company name. Probably will be provided by license event." );
      }
    }
    return companyName;
  }

  /**
   * Every request is counted, ignored ones included, so the tracked/requested ratio in the debug
   * log shows how many were dropped.
   */
  synchronized public void reportEvent( String name, Map<String, Object> properties, Map<String, Double> metrics ) {
    _reportCounter++;

    // The company name is refreshed whenever telemetry is possible, even while reporting is off,
    // so a name that arrives with an early event is cached for later.
    if( canBeEnabled() ) {
      updateCompanyName( properties );
    }

    if( !isEnabled() ) {
      Logger.getLogger().debug( "Ignoring telemetry event: " + name );
      return;
    }

    // A null client means creation failed; the event is dropped, and creation is tried again on
    // the next call.
    ITelemetryClient telemetryClient = getTelemetryClient();
    if( telemetryClient == null ) {
      return;
    }

    // First copy properties that are common for all events.
    Map<String, String> finalProperties = new HashMap<String, String>();
    // Merge order sets precedence, because later puts overwrite keys: event properties override
    // configured ones, which override the defaults.
    finalProperties.putAll( getDefaultProperties() );

    // Second copy properties returned by configuration service.
    if( _config != null ) {
      final Map<String, String> additionalProperties = _config.getAdditionalEventProperties();
      if( additionalProperties != null ) {
        finalProperties.putAll( additionalProperties );
      }
    }

    // Finally copy properties specific to this event converting them to String
    if( properties != null ) {
      for( Map.Entry<String, Object> propertyEntry : properties.entrySet() ) {
        // The client takes only String values, so each event value is turned to text through
        // JSONObject.wrap.
        finalProperties.put( propertyEntry.getKey(), JSONObject.wrap( propertyEntry.getValue() ).toString() );
      }
    }

    // Put last, so the stored trimmed company name replaces any company value the event itself
    // carried.
    if( _companyName != null ) {
      finalProperties.put( "xtest.common.company", _companyName );
    }

    Logger.getLogger().debug( "Reporting telemetry event: " + name );

    telemetryClient.trackEvent( name, finalProperties, metrics );
    // Incremented only after trackEvent returns; if trackEvent throws, the exception reaches the
    // caller and the count stays unchanged.
    _trackCounter++;
    Logger.getLogger().debug( "Reported events: " + _trackCounter + "/" + _reportCounter );
  }

  @Override
  public void reportEvent( ITelemetryEvent event ) {
    reportEvent( event.getName(), event.getProperties(), event.getMetrics() );
  }

  /**
   * Unlike canBeEnabled, this is evaluated again on every call, so a change to the preference or
   * the trial license takes effect for the next event; an unset preference counts as false.
   */
  @Override
  public boolean isEnabled() {
    // before checking Boolean.valueOf - check if telemetry can be enabled
    if( !_canBeEnabled ) {
      return false;
    }

    String telemetryEnabledProp = _context.getPreferences().getProperty( "usage.reporting.enabled" );
    return Boolean.valueOf( telemetryEnabledProp )
        || isEnabledByTrialLicense();
  }

  @Override
  public boolean canBeEnabled() {
    return _canBeEnabled;
  }

  /**
   * Exposes only the enabled preference, and only when it is set; an unset preference gives an
   * empty Properties.
   */
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    String telemetryEnabledProperty = context.getPreferences().getProperty( "usage.reporting.enabled" );

    Properties props = new Properties();
    if( telemetryEnabledProperty != null ) {
      props.setProperty( "usage.reporting.enabled", telemetryEnabledProperty );
    }

    return props;
  }

  /**
   * Reports only whether the connection strings are present, not their values, while the disabling
   * environment variable is printed as it is, including null.
   */
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    String connectionString = UString.isEmpty( _connectionString ) ? "empty" : "not empty";
    String connectionStringEnvValue = UString.isEmpty( getConnectionStringEnvValue() ) ? "empty" : "not empty";

    StringBuilder sb = new StringBuilder();
    sb.append( "Settings from TelemetryReporter:" )
        .append( IStringConstants.LINE_SEPARATOR )
        .append( "Connection string: " + connectionString )
        .append( IStringConstants.LINE_SEPARATOR )
        .append( TELEMETRY_CONNECTION_STRING_ENV + ": " + connectionStringEnvValue )
        .append( IStringConstants.LINE_SEPARATOR )
        .append( TELEMETRY_DISABLED_ENV + ": " + getTelemetryDisabledEnvValue() )
        .append( IStringConstants.LINE_SEPARATOR )
        .append( "Disabled permanently: " + ( !_canBeEnabled ) );

    return sb.toString();
  }

  /**
   * Pauses for one second only if a client was ever created; an interrupt during the pause is
   * logged.
   */
  @Override
  public void dispose() {
    if( _telemetryClient != null ) {
      try {
        Thread.sleep( 1000 );
      }
      catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  /**
   * Falls back from the user-id preference to a base-36 hash of host name plus user name, and then
   * to UNKNOWN when either name is empty or the host lookup fails. The result is cached, so later
   * changes to the preference are not seen.
   */
  public String getUserId() {
    if( _userId == null ) {
      String userId = _context.getPreferences().getProperty( "usage.reporting.user.id" );
      if( userId == null ) {
        try {
          String hostName = InetAddress.getLocalHost().getHostName();
          String userName = USystem.getUserName();
          if( UString.isNonEmpty( hostName ) && UString.isNonEmpty( userName ) ) {
            userId = longToId( UString.hash64( hostName + userName ) );
          }
        }
        catch( UnknownHostException exc ) {
          Logger.getLogger().warn( "Cannot obtain host name by telemetry reporter", exc );
        }
      }

      if( userId == null ) {
        userId = "UNKNOWN";
      }

      _userId = userId;
    }

    return _userId;
  }

  /**
   * Adding the current time in milliseconds to the user-id hash varies the id from run to run; the
   * long sum can wrap to a negative value, which longToId handles.
   */
  public String getSessionId() {
    if( _sessionId == null ) {
      String sessionId = _context.getPreferences().getProperty( "usage.reporting.session.id" );
      if( sessionId == null ) {
        sessionId = longToId( UString.hash64( getUserId() ) + new Date().getTime() );
      }

      _sessionId = sessionId;
    }

    return _sessionId;
  }

  public String getCompanyName() {
    return _companyName;
  }

  /**
   * Ignores missing, non-String or blank company values; a changed trimmed name replaces the field
   * and rewrites the cache file, while an unchanged one causes no file I/O.
   */
  synchronized private void updateCompanyName( Map<String, Object> properties ) {
    if( properties == null ) {
      return;
    }

    Object licenseCompanyName = properties.get( "xtest.common.company" );
    if( !( licenseCompanyName instanceof String ) || UString.isEmptyTrimmed( (String)licenseCompanyName ) ) {
      return;
    }

    String companyName = ( (String)licenseCompanyName ).trim();
    if( !companyName.equals( _companyName ) ) {
      _companyName = companyName;
      cacheCompanyName( _context, _companyName );
      Logger.getLogger().debug( "Updated company id to " + CryptUtil.encryptPassword( _companyName ) );
    }
  }

  /**
   * Creation computes the session and user ids first; _tcCreator is non-null here because
   * isEnabled passed, which requires the factory check. Any Throwable is logged and the field
   * stays null.
   */
  private ITelemetryClient getTelemetryClient() {
    if( _telemetryClient == null ) {
      Logger.getLogger().debug( "Creating telemetry client" );
      try {
        _telemetryClient = _tcCreator.create( getSessionId(), getUserId(), _connectionString );
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    }
    return _telemetryClient;
  }

  /**
   * Built once and reused for every event, so later changes to the configuration or the
   * application are not reflected.
   */
  private Map<String, String> getDefaultProperties() {
    if( _defaultProperties == null ) {
      Map<String, String> defaultProperties = new HashMap<String, String>();
      defaultProperties.put( "xtest.common.version", "2025.2.0" );

      String javaVersion = System.getProperty( "java.version" );
      if( javaVersion != null ) {
        defaultProperties.put( "xtest.common.java.version", javaVersion );
      }

      String javaVendor = System.getProperty( "java.vendor" );
      if( javaVendor != null ) {
        defaultProperties.put( "xtest.common.java.vendor", javaVendor );
      }

      IApplication app = ServiceUtil.getService( IApplication.class );
      if( app != null ) {
        String appId = app.getId();
        if( appId != null ) {
          defaultProperties.put( "xtest.common.ide.id", appId );
        }

        Integer[] version = app.getVersion();
        if( version != null ) {
          // Joins the version parts with dots, so [3, 1, 4] becomes "3.1.4".
          StringBuilder sb = new StringBuilder();
          boolean notFirst = false;
          for( Integer v : version ) {
            if( notFirst ) {
              sb.append( "." );
            }
            sb.append( v );

            notFirst = true;
          }
          defaultProperties.put( "xtest.common.ide.version", sb.toString() );
        }
      }

      if( _config != null ) {
        String toolName = _config.getToolName();
        if( toolName != null ) {
          defaultProperties.put( "xtest.common.tool.name", toolName );
        }

        String toolVersion = _config.getToolVersion();
        if( toolVersion != null ) {
          defaultProperties.put( "xtest.common.tool.version", toolVersion );
        }
      }

      boolean isControlledByIde = IdeRuntimeUtil.isIdeControlled( _context );
      if( isControlledByIde ) {
        defaultProperties.put( "xtest.common.run.from.ide", "true" );
      }

      for( Map.Entry<String, String> defaultProperty : defaultProperties.entrySet() ) {
        Logger.getLogger().debug( "Telemetry default Property: " + defaultProperty.getKey() + "=" + defaultProperty.getValue() );
      }

      _defaultProperties = defaultProperties;
    }
    return _defaultProperties;
  }

  /**
   * Gives the base-36 text of the value with a leading minus replaced by 'M', so -35 gives "-z"
   * and then "Mz".
   */
  private static String longToId( long value ) {
    String id = Long.toString( value, 36 );
    if( value < 0 ) {
      id = id.replace( '-', 'M' );
    }
    return id;
  }

  /**
   * Returns null when the file is absent or unreadable or its entry is not in encrypted form; the
   * reader is closed in every case.
   */
  private static String getCachedCompanyName( IParasoftServiceContext context ) {
    File cacheFile = getTelemetryCacheFile( context );
    if( cacheFile.isFile() ) {
      Properties props = new Properties();
      InputStreamReader reader = null;
      try {
        reader = new InputStreamReader( Files.newInputStream( cacheFile.toPath() ), EncodingUtil.getNativeEncoding() );
        props.load( reader );

        return decryptCompanyName( props.getProperty( "usage.reporting.company.id" ) );
      }
      catch( IOException e ) {
        Logger.getLogger().error( "Cannot read telemetry cache file" );
      }
      finally {
        UIO.close( reader );
      }
    }

    return null;
  }

  /**
   * Creates the parent directories first, then overwrites the file with a single encrypted entry;
   * I/O errors are logged rather than thrown, so a failed write only loses the cache.
   */
  private static void cacheCompanyName( IParasoftServiceContext context, String companyName ) {
    OutputStreamWriter writer = null;
    try {
      File cacheFile = getTelemetryCacheFile( context );
      cacheFile.getParentFile().mkdirs();
      cacheFile.createNewFile();

      Properties props = new Properties();
      props.put( "usage.reporting.company.id", CryptUtil.encryptPassword( companyName ) );

      writer = new OutputStreamWriter( Files.newOutputStream( cacheFile.toPath() ), EncodingUtil.getNativeEncoding() );
      props.store( writer, null );
    }
    catch( IOException e ) {
      Logger.getLogger().error( "Cannot write to telemetry cache file" );
    }
    finally {
      UIO.close( writer );
    }
  }

  private static File getTelemetryCacheFile( IParasoftServiceContext context ) {
    return new File( FileUtil.getLocalStorageDir( context, STATE_MODULE_ID ), "cache.properties" );
  }

  /**
   * Unlike decryptIfEncrypted, this returns null rather than the input for empty or non-encrypted
   * values and when decryption fails.
   */
  private static String decryptCompanyName( String companyId ) {
    String result = null;
    if( !UString.isEmpty( companyId ) && CryptUtil.isEncryptedPassword( companyId ) ) {
      try {
        result = CryptUtil.decryptPassword( companyId );
      }
      catch( UnsupportedEncodingException uee ) {
        Logger.getLogger().error( uee );
      }
    }
    return result;
  }

}
