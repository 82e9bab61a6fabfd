/*
 * Acts as a preferences service that, when enabled, downloads local settings from the server
 * described by IDtpPreferences and merges them into the given preferences before compatibility
 * checks and validation. processPreferences drives the flow: it builds a service context over the
 * raw preferences, checks isAutoconfEnabled, fetches through getAutoconfPreferences and
 * readDtpLocalSettings, and resolves the result through an accept-all filter. Downloads are kept
 * in a static cache shared by all instances, keyed by server and project, which resetCache
 * empties. Read failures are reported to the console and logger instead of escaping
 * processPreferences.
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
 * Preference service that reads the DTP local settings and merges them
 * into the processed preferences.
 */
public class DtpAutoconfPreferencesService implements
  IPreferencesService2, IAutoconfPreferencesService, IDiagnosableService {

  // Failed reads (null data) are cached only for this period
  private static final long READ_CACHE_TIMEOUT = 120*1000; //ms
  /**
   * Shared across instances and threads; readDtpLocalSettings also locks on this map, the same
   * monitor the synchronized wrapper uses for its own calls.
   */
  private static final Map<String, CacheEntry> _CACHE = Collections.synchronizedMap(new HashMap<String, CacheEntry>());
  
  @Override
  public Properties loadPreferences(File file) throws IOException {
    return LocalSettingsUtil.load(file);
  }
  
  
  /**
   * Runtime exceptions and errors raised while reading are caught and reported, so compatibility
   * checks and validation still run on the local settings, merged or not.
   */
  @Override
  public Properties processPreferences(Properties preferences, IConsole console) {
    Logger.getLogger().info("DtpAutoconfPreferencesService.processPreferences...");
    LocalSettings settings = new LocalSettings(preferences);

    // A null console is replaced so later writes need no null check.
    if(console == null) {
      console = EmptyConsole.getInstance();
    }
    IParasoftServiceContext context = new RawConsoleServiceContext(preferences, console);
    // Defaults go into the local settings before any merge with downloaded ones.
    TestParametersHelper.setDefaultTestParameters(settings);

    IDtpPreferences dtpPreferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
    if(dtpPreferences != null) {
      // Server name, ':', port and context path, e.g. "srv", 8080 and "/ctx" give "srv:8080/ctx";
      // used only in console messages here.
      final String sServerSpec = dtpPreferences.getServerName() + ':' + dtpPreferences.getPort()
          + dtpPreferences.getContextPath();
      try {
        if (isAutoconfEnabled(context)) {
          LocalSettings dtpSettings = getFilteredAutoconfPreferences(context);
  
          if(dtpSettings != null) {
            // Downloaded settings are passed first and local ones second to the combining
            // constructor.
            settings = new LocalSettings(new LocalSettings[] { dtpSettings, settings });
            console.writeln(NLS.getFormatted(Messages.DTP_AUTOCONF_FINISHED, sServerSpec));
            Logger.getLogger().info("DTP auto configuration finished.");
          }
        } else {
          String sMessage = NLS.getFormatted(Messages.DTP_AUTOCONF_DISABLED, "dtp.autoconfig"); //$NON-NLS-1$
          console.writeln(sMessage, MessageSeverity.LOW);
          Logger.getLogger().info("DTP autoconfiguration is disabled.");
        }
      } catch (RuntimeException re) {
        console.writeln(NLS.getFormatted(Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec));
        Logger.getLogger().fatal(re);
      } catch (Error err) {
        console.writeln(NLS.getFormatted(Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec));
        Logger.getLogger().fatal(err);
      } finally {
        // Diagnostics are collected whether reading succeeded, was disabled or failed.
        ServiceDiagnosticCollector.collect(this, context);
      }
    }
    
    LocalSettingsCompatibilityUtil.checkCompatibility(settings, console);

    LocalSettingsValidatorUtil.validate(settings, settings, console);

    return settings;
  }


  @Override
  public LocalSettings getAutoconfPreferences(IParasoftServiceContext context) {
    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    return getAutoconfPreferences(context, console);
  }
  
  @Override
  public void resetCache() {
    _CACHE.clear();
  }

  /**
   * Returns null when IDtpPreferences or IDtpServiceRegistry is unavailable or the read fails;
   * missing preferences are only logged, a missing registry is also shown on the console.
   */
  LocalSettings getAutoconfPreferences(IParasoftServiceContext context, IConsole console) {
    IDtpPreferences preferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
    if (preferences == null) {
      Logger.getLogger().info("DTP preferences are not available.");
      return null;
    }
    
    String sServerSpec = preferences.getServerName() + ':' + preferences.getPort() + preferences.getContextPath();
    
    IDtpServiceRegistry serviceRegistry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    
    if(serviceRegistry == null) {
      console.writeln(NLS.getFormatted(Messages.DTP_SERVICES_NOT_AVAILABLE, sServerSpec));
      Logger.getLogger().warn("IDtpServiceRegistry is not available.");
      return null;
    }
    
    Properties properties = readDtpLocalSettings(serviceRegistry, preferences, console, context);
    if(properties != null) {
      return new LocalSettings(properties);
    }
    return null;
  }
  
  @Override
  public Properties getServiceSettings(IParasoftServiceContext context){
    return DtpAutoconfPreferencesServiceDiagnostics.getServiceSettings(context);
  }

  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    return DtpAutoconfPreferencesServiceDiagnostics.getDiagnosticInfo(this, context);
  }

  /**
   * Outside command-line mode autoconfiguration is always on; in command-line mode
   * "dtp.autoconfig" must be "true", ignoring case, and an absent property means off.
   */
  static boolean isAutoconfEnabled(IParasoftServiceContext context) {
    if (!UApplication.isCommandLineMode()) {
      return true;
    }

    Properties prefs = context.getPreferences();
    return Boolean.valueOf(prefs.getProperty("dtp.autoconfig")); //$NON-NLS-1$
  }

  /**
   * Goes through the public overload, so the console comes from the context; the accept-all filter
   * turns the settings into plain properties that are wrapped again.
   */
  private LocalSettings getFilteredAutoconfPreferences(IParasoftServiceContext context) {
    LocalSettings settings = getAutoconfPreferences(context);
    
    if(settings == null){
      Logger.getLogger().info("Autoconf preferences are null.");
      return null;
    }

    ILocalSettingsFilter filter = new AcceptAllFilter();
    
    Properties resolvedPreferences = settings.getProperties(filter);
    return new LocalSettings(resolvedPreferences);
  }
  
  
  /**
   * Lookup, download and store run under one lock, so concurrent callers wait, at most one
   * download runs at a time, and a later caller for the same key reuses the stored result.
   */
  protected Properties readDtpLocalSettings(IDtpServiceRegistry serviceRegistry, IDtpPreferences preferences, IConsole console, IParasoftServiceContext context) {
    String sProjectName = preferences.getProject();
    
    // NULL is acceptable
    sProjectName = UString.getNotNull(sProjectName);
    
    if(UString.isEmpty(sProjectName)) {
      console.writeln(Messages.DEFAULT_PROJECT);
    }
    
    String sServerSpec = preferences.getServerName() + ':' + preferences.getPort() + preferences.getContextPath();
    
    String sMessage = NLS.getFormatted(Messages.SETUP_READING_DTP, sServerSpec);
    console.writeln(sMessage, MessageSeverity.LOW);

    String sCacheKey = createCacheKey(sServerSpec, sProjectName);
    synchronized (_CACHE) {
      CacheEntry entry = _CACHE.get(sCacheKey);
      // A hit returns before the try block, so the finally below does not overwrite the entry.
      if (entry != null && entry.isValid()) {
        console.writeln(NLS.getFormatted(Messages.SETTINGS_ALREADY_LOADED, sServerSpec), MessageSeverity.LOW);
        return entry.getData();
      }

      sMessage = NLS.getFormatted(Messages.LOADING_SETTINGS_FROM, sServerSpec);
      console.write(sMessage, MessageSeverity.LOW);
      Properties properties = null;
      try {
        URI serviceURI = serviceRegistry.getServiceURI("localSettings","v1.5");
        if (serviceURI == null) {
          String sErrMessage = NLS.getFormatted(Messages.ERROR_READING_DTP_NO_URI, sServerSpec);
          console.writeln(sErrMessage, MessageSeverity.HIGH);
          Logger.getLogger().warn("Can't obtain URI to service: localSettings");
          return null;
        }
        properties = retrieveSettings(serviceURI, preferences, sProjectName, context);
        console.writeln(Messages.LOADING_SETTINGS_SUCCESSFULL, MessageSeverity.LOW);
        return properties;
      } catch (ExplainedDtpException ede) {
        String sErrMessage = NLS.getFormatted(Messages.ERROR_READING_DTP, sServerSpec, ede.getMessage());
        console.writeln(sErrMessage, MessageSeverity.HIGH);
        Logger.getLogger().error(ede);
        return null;
      } catch (DtpException dtpe) {
        String sErrMessage = NLS.getFormatted(Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec);
        console.writeln(sErrMessage, MessageSeverity.HIGH);
        Logger.getLogger().error(dtpe);
        return null;
      } finally {
        // Runs on every exit from the try, including the missing-URI return, both caught
        // exceptions and any uncaught runtime exception, so a failure stores a null entry.
        _CACHE.put(sCacheKey, new CacheEntry(properties));
      }
    }
  }


  /**
   * Overridable download step; the project name is always sent as the mandatory "project"
   * parameter and a DtpException is left for the caller to report.
   */
  protected Properties retrieveSettings(URI serviceURI, IDtpPreferences prefs, String sProjectName, IParasoftServiceContext context) throws DtpException {
    XRestLocalSettingsClient client = new XRestLocalSettingsClient(serviceURI, context, prefs);
    client.addMandatoryParam("project", sProjectName); //$NON-NLS-1$
    return client.readLocalSettings();
}
  
  
  /**
   * Example: "srv:8080/ctx" and project "Demo" give "srv:8080/ctx:Demo".
   */
  protected static String createCacheKey(String sServerSpec, String sProjectName) {
    return sServerSpec + ":" + sProjectName; //$NON-NLS-1$;
  }
  
  
  
  /**
   * Holds one download result with the time it was stored.
   */
  private static final class CacheEntry {
    
    private Properties _data = null;
    private long _timeOfCreation = 0;
    
    
    private CacheEntry(Properties data){
      _data = data;
      _timeOfCreation = System.currentTimeMillis();
    }
    
    
    private Properties getData() {
      return _data;
    }
    
    
    /**
     * Non-null data never expires; null data is valid only under READ_CACHE_TIMEOUT, so a failure
     * cached at time t returns null without contacting the server until t plus 120000 ms.
     */
    private boolean isValid() {
      if (_data != null) {
        return true;
      }
      long timeDiff = (System.currentTimeMillis() - _timeOfCreation);
      if (timeDiff < READ_CACHE_TIMEOUT) {
        return true;
      }
      return false;
    }
  }

  
  
  /**
   * Accepts every key, so getProperties keeps all settings.
   */
  private static final class AcceptAllFilter implements ILocalSettingsFilter{
    @Override
    public FilterResult accepts(String sLocalSettingsKey) {
      return ILocalSettingsFilter.ACCEPTED;
    }
  }
  
}
