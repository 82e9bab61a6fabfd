/*
 * Sends named events with string properties and numeric metrics to Application Insights through a
 * TelemetryClient. The constructor takes a configuration only if exactly one is registered, reads
 * the instrumentation key from an environment variable or else that configuration, and fixes once
 * whether telemetry is permanently off. isEnabled also rereads a preference on every event. The
 * first enabled reportEvent creates the client and fills the shared default properties. Each event
 * then merges defaults, configuration extras and caller properties, and is tracked and flushed at
 * once. dispose pauses briefly only if a client exists.
 */
package com.ellelia.xtest.common.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.api.telemetry.ITelemetryEvent;
import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.json.JSONObject;

public class TelemetryReporter
  implements ITelemetryReporter, IDiagnosableService, IParasoftServiceWithDispose {
  
  private final IParasoftServiceContext _context;

  /** Instrumentation key used by the telemetry client. */
  private final String _instrumentationKey;
  /**
   * Fixed in the constructor; unlike the "usage.reporting.enabled" preference, it cannot change
   * while the object lives.
   */
  private final boolean _isDisabledPermanently;
  /**
   * Null until the first enabled event; created inside the synchronized reportEvent and checked by
   * dispose.
   */
  private TelemetryClient _telemetryClient = null;
  private final ITelemetryConfiguration _config;

  /**
   * Filled once, when the client is created, and copied into a fresh map for every event, so it is
   * never handed out or changed per event.
   */
  private final Map<String, String> _defaultProperties = new HashMap<String, String>();

  /**
   * _reportCounter counts every call, including ignored ones and those dropped because the client
   * failed to start; _trackCounter counts only sent events. A debug line of "3/5" means two calls
   * were not sent.
   */
  private volatile int _reportCounter = 0;
  private volatile int _trackCounter = 0;

  /**
   * Any value other than "0" disables telemetry for good; the key variable below overrides the
   * configuration's key.
   */
  public static final String TELEMETRY_DISABLED_ENV = "PARASOFT_TELEMETRY_DISABLED";
  public static final String TELEMETRY_KEY_ENV = "PARASOFT_TELEMETRY_KEY";
  
  private static final String _TELEMETRY_DISABLED_MSG_KEY = "telemetry_disabled_msg";
  private static final String _TELEMETRY_ENABLED_MSG_KEY = "telemetry_enabled_msg";

  public TelemetryReporter(IParasoftServiceContext context) {
    _context = context;
    List<ITelemetryConfiguration> configs = ServiceUtil.getServices( ITelemetryConfiguration.class );
    Logger.getLogger().info( "Number of telemetry configurations: " + configs.size() ); //$NON-NLS-1$
    // Zero or several configurations both leave _config null, so there is no configured key, tool
    // name, tool version or extra properties.
    if (configs.size() == 1) {
      _config = configs.get( 0 );
    } else {
      _config = null;
    }

    // The environment variable wins; the configuration is consulted only when it is unset.
    String instrumentationKey = System.getenv( TELEMETRY_KEY_ENV );
    if (instrumentationKey == null) {
      if (_config != null) {
        instrumentationKey = _config.getInstrumentationKey();
        Logger.getLogger().info( "Setting instrumentation key by configuration service" ); //$NON-NLS-1$
      }
    }
    else {
      Logger.getLogger().info( "Setting instrumentation key by environment variable" ); //$NON-NLS-1$
    }

    _instrumentationKey = instrumentationKey;
    // Must follow the assignment above, because isDisabledPermanently reads _instrumentationKey.
    _isDisabledPermanently = isDisabledPermanently();
    // The notice is printed only in command-line runs not driven by an IDE. An absent preference
    // prints the disabled notice, a value Boolean.valueOf reads as true prints the enabled one,
    // and any other value prints nothing.
    if (!_isDisabledPermanently && UApplication.isCommandLineMode() && !IdeRuntimeUtil.isIdeControlled( context )) {
      String telemetryEnabledProperty = context.getPreferences().getProperty( "usage.reporting.enabled" );
      if (telemetryEnabledProperty == null) {
        ConsoleUtil.writeMessageOnce( context, Messages.TELEMETRY_DISABLED_CONSOLE_INFO, _TELEMETRY_DISABLED_MSG_KEY );
      }
      else if (Boolean.valueOf( telemetryEnabledProperty )) {
        ConsoleUtil.writeMessageOnce( context,
                                      Messages.TELEMETRY_ENABLED_CONSOLE_INFO,
                                      MessageSeverity.LOW,
                                      _TELEMETRY_ENABLED_MSG_KEY );
      }
    }
  }

  @Override
  public synchronized void reportEvent( String name, Map<String, Object> properties, Map<String, Double> metrics ) {
    _reportCounter += 1;
    // The preference is reread on every call, so switching it takes effect without a restart.
    if (!isEnabled()) {
      Logger.getLogger().debug( "Ignoring telemetry event: " + name ); //$NON-NLS-1$
      return;
    }

    if (_telemetryClient == null) {
      Logger.getLogger().debug( "Creating telemetry client" ); //$NON-NLS-1$
      try {
        _telemetryClient = new TelemetryClient();
        _telemetryClient.getContext().setInstrumentationKey( _instrumentationKey );
        initializeDefaultProperties();
      }
      catch (Throwable thr) {
        // The event is dropped when client setup throws; later calls try again only if
        // _telemetryClient is still null.
        Logger.getLogger().error( thr );
        return;
      }
    }
    // Later putAll calls win on equal keys: defaults, then configuration extras, then caller
    // properties. A caller passing XTEST_VERSION_PROPERTY replaces "2021.1.0".
    Map<String, String> finalProperties = new HashMap<String, String>();
    finalProperties.putAll( _defaultProperties );
    if (_config != null) {
      Map<String, String> additionalProperties = _config.getAdditionalEventProperties();
      if (additionalProperties != null) {
        finalProperties.putAll( additionalProperties );
      }
    }
    if (properties != null) {
      for(Entry<String, Object> propertyEntry : properties.entrySet()) {
        // wrap object to handle the interfaces List and Map for native java objects. This helps JSONObject
        // to avoid of emit JSONObject.Null objects for lists of pojo etc.
        finalProperties.put( propertyEntry.getKey(), JSONObject.wrap( propertyEntry.getValue() ).toString() );
      }
    }
    
    Logger.getLogger().debug( "Reporting telemetry event: " + name ); //$NON-NLS-1$
    // Metrics pass through untouched and may be null.
    _telemetryClient.trackEvent( name, finalProperties, metrics );
    // Flushing after every event pushes each one out immediately instead of batching.
    _telemetryClient.flush();
    _trackCounter += 1;
    Logger.getLogger().debug( "Reported events: " + _trackCounter + "/" + _reportCounter ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void reportEvent( ITelemetryEvent event ) {
    // Goes through the synchronized overload, so counting and enablement checks are identical.
    reportEvent( event.getName(), event.getProperties(), event.getMetrics() );
  }

  @Override
  public boolean isEnabled() {
    if (_isDisabledPermanently) {
      return false;
    }
    String telemetryEnabledProp = _context.getPreferences().getProperty( "usage.reporting.enabled" );
    // Boolean.valueOf(null) is false, so a missing preference means disabled; "TRUE" enables,
    // while "yes" or "1" disable.
    if (!Boolean.valueOf( telemetryEnabledProp ).booleanValue()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean canBeEnabled() {
    // Ignores the preference and answers only whether the permanent conditions allow telemetry.
    return !_isDisabledPermanently;
  }

  // =====================================================
  // IDiagnosableService interface methods

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    String telemetryEnabledProperty = context.getPreferences().getProperty( "usage.reporting.enabled" );
    Properties props = new Properties();
    // Returns empty Properties when the preference is unset, rather than storing a null value.
    if (telemetryEnabledProperty != null) {
      props.setProperty( "usage.reporting.enabled", telemetryEnabledProperty );
    }
    return props;
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    // Reports only whether the key is empty, never the key itself.
    String instrumentationKeyValue = UString.isEmpty( _instrumentationKey ) ? "empty" : "not empty";

    StringBuilder sb = new StringBuilder();
    sb.append( "Settings from TelemetryReporter:" ) //$NON-NLS-1$
      .append( IStringConstants.LINE_SEPARATOR ).append( TELEMETRY_KEY_ENV + ": " + instrumentationKeyValue ) //$NON-NLS-1$
      .append( IStringConstants.LINE_SEPARATOR ).append( TELEMETRY_DISABLED_ENV + ": " + System.getenv( TELEMETRY_DISABLED_ENV ) ) //$NON-NLS-1$
      .append( IStringConstants.LINE_SEPARATOR )
      .append( "Disabled permanently: " + _isDisabledPermanently ); //$NON-NLS-1$
    return sb.toString();
  }


  // =====================================================
  // IParasoftServiceWithDispose interface methods

  @Override
  public void dispose() {
    // Pauses one second before shutdown only when a client was created; an interrupt is logged and
    // the method returns.
    if (_telemetryClient != null) {
      try {
        Thread.sleep( 1000 );
      } catch (InterruptedException e) {
        Logger.getLogger().warn( e );
      }
    }
  }
  // =====================================================

  private boolean isDisabledPermanently() {
    // Checks run in order and the first hit logs its reason: missing key, missing IApplication
    // service, then the environment variable.
    if (UString.isEmpty( _instrumentationKey )) {
      Logger.getLogger().info( "Telemetry is disabled by missing instrumentation key" ); //$NON-NLS-1$
      return true;
    }
    if (ServiceUtil.getService( IApplication.class ) == null) {
      Logger.getLogger().info( "Telemetry is disabled by missing " + IApplication.class.getSimpleName() ); //$NON-NLS-1$
      return true;
    }
    String telemetryDisabledEnvValue = System.getenv( TELEMETRY_DISABLED_ENV );
    // "0" keeps telemetry possible, while "1", "false" or an empty string all disable it.
    if (telemetryDisabledEnvValue != null && !"0".equals( telemetryDisabledEnvValue )) {
      Logger.getLogger().info( "Telemetry is disabled by environment variable" ); //$NON-NLS-1$
      return true;
    }
    return false;
  }

  private void initializeDefaultProperties() {
    // The product version is a fixed string, not read from the running build.
    _defaultProperties.put( XTEST_VERSION_PROPERTY, "2021.1.0" );

    String javaVersion = System.getProperty( "java.version" );
    if (javaVersion != null) {
      _defaultProperties.put( JAVA_VERSION_PROPERTY, javaVersion );
    }
    String javaVendor = System.getProperty( "java.vendor" );
    if (javaVendor != null) {
      _defaultProperties.put( JAVA_VENDOR_PROPERTY, javaVendor );
    }

    IApplication app = UApplication.get();
    String appId = app.getId();
    if (appId != null) {
      _defaultProperties.put( IDE_ID_PROPERTY, appId );
    }
    // Joins the parts with dots, e.g. {2021, 1, 3} gives "2021.1.3"; an empty array yields "".
    Integer[] version = app.getVersion();
    if (version != null) {
      StringBuilder sb = new StringBuilder();
      boolean notFirst = false;
      for (Integer v : version) {
        if (notFirst) {
          sb.append( "." );
        }
        sb.append( v );
        notFirst = true;
      }
      _defaultProperties.put( IDE_VERSION_PROPERTY, sb.toString() );
    }

    if (_config != null) {
      String toolName = _config.getToolName();
      if (toolName != null) {
        _defaultProperties.put( TOOL_NAME_PROPERTY, toolName );
      }
      String toolVersion = _config.getToolVersion();
      if (toolVersion != null) {
        _defaultProperties.put( TOOL_VERSION_PROPERTY, toolVersion );
      }
    }

    boolean isControlledByIde = IdeRuntimeUtil.isIdeControlled( _context );
    if (isControlledByIde) {
      // Set only when true; the property is simply absent otherwise.
      _defaultProperties.put( RUN_FROM_IDE_PROPERTY, "true" );
    }

    try {
      String hostName = InetAddress.getLocalHost().getHostName();
      String userName = USystem.getUserName();
      if (UString.isNonEmpty( hostName ) && UString.isNonEmpty( userName )) {
        // Hashes host name plus user name into a 64-bit value and writes it in base 36. A negative
        // hash gets a leading '-', which is replaced by 'M', e.g. "-1z" becomes "M1z";
        // Long.toString emits at most one '-'. If either name is empty, no user id is sent.
        long hash64 = UString.hash64( hostName + userName ); // long (64 bit)
        String userId = Long.toString( hash64, 36 ); // 36 radix: 0-9a-z
        if (hash64 < 0) {
          userId = userId.replace( '-', 'M' );
        }
        _defaultProperties.put( USER_ID_PROPERTY, userId );
      }
    } catch (UnknownHostException exc) {
      // A failed host lookup only drops the user id; the other defaults are kept.
      Logger.getLogger().warn( "Cannot obtain host name by telemetry reporter", exc );
    }

    // Logs every default once, at client creation, for diagnosing what each event carries.
    for (Entry<String, String> defaultProperty : _defaultProperties.entrySet()) {
      Logger.getLogger().debug( "Telemetry default Property: " + defaultProperty.getKey() + "=" + //$NON-NLS-1$ //$NON-NLS-2$
        defaultProperty.getValue() );
    }
  }
}
