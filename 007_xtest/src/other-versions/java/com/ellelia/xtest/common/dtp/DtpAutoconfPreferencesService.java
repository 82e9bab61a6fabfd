/*
 * Supplies local settings preferences, combining settings fetched from DTP's "localSettings"
 * service with the given preferences when autoconfiguration is on. processPreferences wraps the
 * properties in a console context, applies default test parameters and, when DTP preferences
 * exist, merges the fetched settings before running compatibility and validation checks. Fetching
 * goes through readDtpLocalSettings, which checks a static cache keyed by server URL and project.
 * A successful read stays cached until resetCache. A failed read is cached as null, which blocks
 * retries for 120 seconds. Diagnostics are handed to a helper class.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.TestParametersHelper;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.localsettings.compatibility.LocalSettingsCompatibilityUtil;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidatorUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.RawConsoleServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IPreferencesService2;
import com.ellelia.xtest.preference.api.autoconf.IAutoconfPreferencesService;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsFilter;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * DTP can force particular local settings using this interface.
 */
public class DtpAutoconfPreferencesService
  implements IPreferencesService2, IAutoconfPreferencesService, IDiagnosableService {

  /**
   * Cache used for storing DTP preferences. Key in the cache is built from the DTP server URL and the project name.
   */
  private static final Map<String,CacheEntry> _CACHE = Collections.synchronizedMap( new HashMap<String,CacheEntry>() );

  /**
   * Specifies how long to wait before try to read the settings from DTP again when reading was not successful. 120
   * seconds.
   */
  private static final long READ_CACHE_TIMEOUT = 120 * 1000;

  @Override
  public Properties loadPreferences( File file ) throws IOException {
    // Reads the file with LocalSettingsUtil and returns the properties unchanged.
    Properties pref = LocalSettingsUtil.load( file );
    return pref;
  }

  @Override
  public Properties processPreferences( Properties preferences, IConsole console ) {
    Logger.getLogger().info( "DtpAutoconfPreferencesService.processPreferences..." );
    // Starts from the given properties; this is replaced by a merged object only if DTP settings
    // are read.
    LocalSettings settings = new LocalSettings( preferences );

    if (console == null) {
      // A non-null console lets every later writeln run without checks.
      console = EmptyConsole.getInstance();
    }
    IParasoftServiceContext context = new RawConsoleServiceContext( preferences, console );
    // Default test parameters are applied to the local settings before any DTP merge.
    TestParametersHelper.setDefaultTestParameters( settings );
    IDtpPreferences dtpPreferences = PreferencesServiceUtil.getPreferences( IDtpPreferences.class, context );
    // Without DTP preferences the method goes straight to the checks with only the local settings.
    if (dtpPreferences != null) {
      // read settings from DTP and merge them to default settings
      String sServerSpec = dtpPreferences.getServerUrl();
      try {
        // Outside command-line mode this is always true; in command-line mode it needs
        // "dtp.autoconfig" set to true.
        if (isAutoconfEnabled( context )) {
          LocalSettings dtpSettings = getFilteredAutoconfPreferences( context );
          if (dtpSettings != null) {
            // DTP settings are listed first in the combined object, followed by the local ones.
            settings = new LocalSettings( new LocalSettings[] { dtpSettings, settings } );
            console.writeln( NLS.getFormatted( Messages.DTP_AUTOCONF_FINISHED, sServerSpec ) );
            Logger.getLogger().info( "DTP auto configuration finished." );
          }
        }
        else {
          String sMessage = NLS.getFormatted( Messages.DTP_AUTOCONF_DISABLED, "dtp.autoconfig" );
          console.writeln( sMessage, MessageSeverity.LOW );
          Logger.getLogger().info( "DTP autoconfiguration is disabled." );
        }
      }
      catch (RuntimeException re) {
        // RuntimeException and Error are caught so that a DTP failure does not stop processing;
        // the unmerged settings are still checked and returned.
        console.writeln( NLS.getFormatted( Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec ) );
        Logger.getLogger().fatal( re );
      }
      catch (Error err) {
        console.writeln( NLS.getFormatted( Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec ) );
        Logger.getLogger().fatal( err );
      }
      finally {
        // Diagnostics are collected whether or not the read succeeded.
        ServiceDiagnosticCollector.collect( this, context );
      }
    }

    // Runs on the merged settings when DTP was read, otherwise on the local ones.
    LocalSettingsCompatibilityUtil.checkCompatibility( settings, console );
    LocalSettingsValidatorUtil.validate( settings, settings, console );

    return settings;
  }

  @Override
  public LocalSettings getAutoconfPreferences( IParasoftServiceContext context ) {
    // Gets the console from the context, then uses the overload below.
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    return getAutoconfPreferences( context, console );
  }

  @Override
  public void resetCache() {
    // Clears every entry, so the next read contacts DTP again, even for keys whose failure is less
    // than 120 seconds old.
    _CACHE.clear();
  }

  /**
   * Also used by the diagnostics helper with an empty console. Returns null when there are no DTP
   * preferences, no registry, or no settings from readDtpLocalSettings.
   */
  LocalSettings getAutoconfPreferences( IParasoftServiceContext context, IConsole console ) {
    IDtpPreferences preferences = PreferencesServiceUtil.getPreferences( IDtpPreferences.class, context );
    if (preferences == null) {
      Logger.getLogger().info( "DTP preferences are not available." );
      return null;
    }
    String sServerSpec = preferences.getServerUrl();

    IDtpServiceRegistry serviceRegistry = ServiceUtil.getService( IDtpServiceRegistry.class, context );
    if (serviceRegistry == null) {
      console.writeln( NLS.getFormatted( Messages.DTP_SERVICES_NOT_AVAILABLE, sServerSpec ) );
      Logger.getLogger().warn( "IDtpServiceRegistry is not available." );
      return null;
    }
    Properties properties = readDtpLocalSettings( serviceRegistry, preferences, console, context );
    if (properties != null) {
      return new LocalSettings( properties );
    }
    return null;
  }

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return DtpAutoconfPreferencesServiceDiagnostics.getServiceSettings( context );
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    return DtpAutoconfPreferencesServiceDiagnostics.getDiagnosticInfo( this, context );
  }

  /**
   * Checks whether DTP autoconfiguration is enabled (when run from command line).
   * @param context the non-null context
   */
  static boolean isAutoconfEnabled( IParasoftServiceContext context ) {
    // In command-line mode Boolean.valueOf gives true only for "true" in any letter case; a
    // missing property gives false.
    if (UApplication.isCommandLineMode()) {
      Properties prefs = context.getPreferences();
      if (!Boolean.valueOf( prefs.getProperty( "dtp.autoconfig" ) )) {
        return false;
      }
    }
    return true;
  }

  private LocalSettings getFilteredAutoconfPreferences( IParasoftServiceContext context ) {
    // Uses the public overload, so messages go to the context's console.
    LocalSettings settings = getAutoconfPreferences( context );
    if (settings == null) {
      Logger.getLogger().info( "Autoconf preferences are null." );
      return null;
    }
    ILocalSettingsFilter filter = new AcceptAllFilter();
    // The accept-all filter keeps every key when resolving the properties, which are then wrapped
    // in a new LocalSettings.
    Properties resolvedPreferences = settings.getProperties( filter );

    return new LocalSettings( resolvedPreferences );
  }

  /**
   * Reads local settings from DTP, using a cache keyed by server and project.
   * @param serviceRegistry registry of available DTP services
   * @param preferences non-null DTP preferences object
   * @param console non-null console
   * @return settings read from DTP or <code>null</code> if they are not available
   */
  protected Properties readDtpLocalSettings( IDtpServiceRegistry serviceRegistry,
                                             IDtpPreferences preferences,
                                             IConsole console,
                                             IParasoftServiceContext context ) {
    String sProjectName = preferences.getProject();
    // A null project becomes an empty string, so it can be used in the cache key and as the
    // request parameter; the empty project is still sent after the default-project notice.
    sProjectName = UString.getNotNull( sProjectName );
    if (UString.isEmpty( sProjectName )) {
      console.writeln( Messages.DEFAULT_PROJECT );
    }

    String sServerSpec = preferences.getServerUrl();
    String sMessage = NLS.getFormatted( Messages.SETUP_READING_DTP, sServerSpec );
    console.writeln( sMessage, MessageSeverity.LOW );

    // Example: server "srv" and project "Proj" give the key "srv:Proj".
    String sCacheKey = createCacheKey( sServerSpec, sProjectName );
    // The lock is held across the network call, so concurrent reads wait here rather than fetching
    // twice.
    synchronized (_CACHE) {
      CacheEntry entry = _CACHE.get( sCacheKey );
      // Valid means it holds data, or it holds null and is less than 120 seconds old. Example: a
      // read fails at t=0; a call at t=60 s returns null without contacting DTP, and a call at
      // t=130 s tries again.
      if (entry != null && entry.isValid()) {
        console.writeln( NLS.getFormatted( Messages.SETTINGS_ALREADY_LOADED, sServerSpec ), MessageSeverity.LOW );
        return entry.getData();
      }
      sMessage = NLS.getFormatted( Messages.LOADING_SETTINGS_FROM, sServerSpec );
      console.writeln( sMessage, MessageSeverity.LOW );
      Properties properties = null;
      try {
        URI serviceURI = serviceRegistry.getServiceURI( "localSettings", "v1.5" );
        if (serviceURI == null) {
          String sErrMessage = NLS.getFormatted( Messages.ERROR_READING_DTP_NO_URI, sServerSpec );
          console.writeln( sErrMessage, MessageSeverity.HIGH );
          Logger.getLogger().warn( "Can't obtain URI to service: localSettings" );
          // Returning here still runs the finally block, which caches null and blocks retries for
          // 120 seconds.
          return null;
        }

        properties = retrieveSettings( serviceURI, preferences, sProjectName, context );

        console.writeln( Messages.LOADING_SETTINGS_SUCCESSFULL, MessageSeverity.LOW );
        // The finally block caches these properties before the return; a null result is cached the
        // same way as a failure.
        return properties;
      }
      catch (ExplainedDtpException ede) {
        // This exception carries a message that is shown to the user; other DtpExceptions get the
        // generic message below.
        String sErrMessage = NLS.getFormatted( Messages.ERROR_READING_DTP, sServerSpec, ede.getMessage() );
        console.writeln( sErrMessage, MessageSeverity.HIGH );
        Logger.getLogger().error( ede );
      }
      catch (DtpException dtpe) {
        String sErrMessage = NLS.getFormatted( Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec );
        console.writeln( sErrMessage, MessageSeverity.HIGH );
        Logger.getLogger().error( dtpe );
      }
      finally {
        // Runs on every exit, including a RuntimeException that then propagates, so a failed read
        // is always cached as null.
        _CACHE.put( sCacheKey, new CacheEntry( properties ) );
      }
    }
    // Reached only after one of the DtpException handlers.
    return null;
  }

  protected Properties retrieveSettings( URI serviceURI,
                                         IDtpPreferences prefs,
                                         String sProjectName,
                                         IParasoftServiceContext context ) throws DtpException {
    // Each call makes a new client that sends the project as a mandatory parameter and returns its
    // local settings.
    XRestLocalSettingsClient client = new XRestLocalSettingsClient( serviceURI, context, prefs );
    client.addMandatoryParam( "project", sProjectName );
    return client.readLocalSettings();
  }

  protected static String createCacheKey( String sServerSpec, String sProjectName ) {
    // Server spec and project joined by a colon.
    return sServerSpec + ":" + sProjectName;
  }

  /**
   * Cache entry holding a DTP local settings model.
   */
  private static final class CacheEntry {

    /**
     * Null marks a failed read.
     */
    private Properties _data = null;
    /**
     * Used only for the retry timeout of failed reads.
     */
    private long _timeOfCreation = 0;

    /**
     * Creates new cache entry.
     */
    private CacheEntry( Properties data ) {
      _data = data;
      _timeOfCreation = System.currentTimeMillis();
    }

    /**
     * Returns cache entry's data.
     */
    private Properties getData() {
      return _data;
    }

    /**
     * Check if this cache entry is valid.
     * @return <code>true</code> if this entry should be used, <code>false</code> otherwise
     */
    private boolean isValid() {
      // Loaded data never expires here; only resetCache removes it.
      if (_data != null) {
        // data is already available (loaded)
        return true;
      }
      else if ((System.currentTimeMillis() - _timeOfCreation) < READ_CACHE_TIMEOUT) {
        // the timeout is not yet reached and re-reading shouldn't be attempted
        return true;
      }

      return false;
    }
  }

  /**
   * Filter that accepts any properties from DTP settings model.
   */
  private static final class AcceptAllFilter implements ILocalSettingsFilter {

    @Override
    public FilterResult accepts( String sLocalSettingsKey ) {
      // Accepts every key.
      return ILocalSettingsFilter.ACCEPTED;
    }
  }

}
