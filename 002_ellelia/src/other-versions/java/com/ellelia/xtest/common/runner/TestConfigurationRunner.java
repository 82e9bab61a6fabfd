/*
 * Runs one test configuration through every enabled, correctly configured analyzer engine, then
 * hands the report directory to result loaders. The configuration and the three engine lists are
 * looked up lazily on first use, under synchronization, and cached for the life of the instance.
 * run checks that both exist before doRun. doRun builds a console and a TestConfigurationContext
 * from the service context's preferences, writes report, mode and credential options into those
 * preferences, runs each engine in turn under its own progress sub-task, and finally loads results
 * from a fresh unique temporary directory.
 */
package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.analyzers.api.runner.EngineDescription;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerService;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.console.LazyInitConsole;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TestConfigurationRunner
{
  /**
   * Source of services and preferences for every lookup; the context handed to engines is built
   * from it.
   */
  private final IStorableServiceContext _context;
  /**
   * Set before any lookup, so a failed lookup is never retried and _testConfiguration stays null.
   */
  private boolean _bConfigInitialized = false;
  private ITestConfiguration _testConfiguration = null;

  /**
   * Null until initEngines runs; a non-null value marks all three engine lists as initialized.
   */
  private List<IAnalyzerRunnerService> _availableEngines = null;
  private List<IAnalyzerRunnerService> _disabledEngines = null;
  private List<IAnalyzerRunnerService> _misconfiguredEngines = null;

  /**
   * Each loader gets preLaunch before any engine runs and loadResults afterwards; iteration
   * requires a non-null list.
   */
  private List<IResultsLoader> _resultLoaders = null;

  private String _sConfigUrl = null;
  /**
   * May be null, in which case every preference group with a local settings provider contributes
   * its settings.
   */
  private final ILocalSettingsFilter _localSettingsFilter;

  /**
   * Chooses which preference groups export their local settings into the run's preferences.
   */
  public static interface ILocalSettingsFilter
  {
    boolean isIncluded(IPreferences pref);
  }

  /**
   * Nothing is looked up here; the configuration and engines are resolved on first use.
   */
  public TestConfigurationRunner( IStorableServiceContext context, String sConfigUrl,
                                  List<IResultsLoader> resultLoaders,
                                  ILocalSettingsFilter localSettingsFilter )
  {
    _context = context;
    _resultLoaders = resultLoaders;
    _sConfigUrl = sConfigUrl;
    _localSettingsFilter = localSettingsFilter;
  }

  /**
   * Returns test configuration defined for this runner class.
   * @return test configuration or <code>null</code> if configuration name is null, configuration is not found or configuration services cannot be initialized
   */
  public ITestConfiguration getTestConfiguration()
  {
    initTestConfiguration();
    return _testConfiguration;
  }

  public boolean hasAvailableEngines()
  {
    initEngines();
    // An empty list also results when no runner services or no engines preferences were found.
    return !_availableEngines.isEmpty();
  }

  public boolean hasDisabledEngines()
  {
    initEngines();
    return !_disabledEngines.isEmpty();
  }

  public boolean hasMisconfiguredEngines()
  {
    initEngines();
    return !_misconfiguredEngines.isEmpty();
  }

  public void run( List<ITestableInput> selection,
                   IProgressMonitor progressMonitor, boolean cqaMode ) throws OidcException
  {
    run(selection, progressMonitor, cqaMode, false);
  }

  public void run( List<ITestableInput> selection,
      IProgressMonitor progressMonitor, boolean cqaMode, boolean faMode ) throws OidcException
  {

    // Both checks end the run quietly, with only a log entry, before any console, temporary
    // directory or preference change is made.
    if (getTestConfiguration() == null) {
      Logger.getLogger().error("Unable to load active configuration");
      return;
    }

    if (!hasAvailableEngines()) {
      Logger.getLogger().info("No active analyzer engines found.");
      return;
    }
    doRun(selection, progressMonitor, cqaMode, faMode);
  }


  protected void doRun( List<ITestableInput> selection,
                        IProgressMonitor progressMonitor, boolean cqaMode, boolean faMode ) throws OidcException
  {
    final ITestConfiguration testConfiguration = getTestConfiguration();
    // The console is created first so the context handed to engines carries it.
    IConsole console = prepareConsole(_context, testConfiguration, cqaMode);
    TestConfigurationContext configurationContext = new TestConfigurationContext(_context, testConfiguration, _localSettingsFilter, console);
    doRun(selection, progressMonitor, cqaMode, faMode, configurationContext);
  }


  private void doRun( List<ITestableInput> selection,
                      IProgressMonitor progressMonitor, boolean cqaMode,
                      boolean faMode,
                      TestConfigurationContext configurationContext ) throws OidcException {
    final String sConfigName = configurationContext.getTestConfiguration().getName();
    // Total work is 100 units per engine plus 20 for loading results; for example, 3 engines give
    // 320.
    progressMonitor.startTask(
        NLS.getFormatted(Messages.RUNNING_CONFIGURATION, sConfigName),
        100*_availableEngines.size() + 20);
    File uniqueTempDir = null;
    try {
      // This directory becomes "report.location" for the engines and is also the directory the
      // loaders read results from.
      uniqueTempDir = FileUtil.createUniqueTempDir(_context, "report");

      preLaunch(selection);

      processPreferences(configurationContext, uniqueTempDir, cqaMode, faMode);
      for(IAnalyzerRunnerService analyzerRunnerService : _availableEngines) {
        // License activation and engine preferences are applied just before each engine runs, so
        // the current engine id always names the running engine.
        handleEngineLicense(analyzerRunnerService.getEngineDescription());
        processEnginePreferences(analyzerRunnerService.getEngineDescription(), configurationContext);
        IProgressMonitor subTask = progressMonitor.subTask(100);
        try {
          analyzerRunnerService.run(configurationContext,
                                    selection, subTask);
        } catch (Throwable t) {
          Logger.getLogger().error(t);
        } finally {
          // Ending the sub-task even on failure keeps the overall progress count advancing by 100
          // per engine.
          subTask.endTask();
        }
      }

      IProgressMonitor subTask = progressMonitor.subTask(20);
      loadResults(sConfigName, uniqueTempDir, subTask);

      // The report directory is deleted only in cqa mode, and only after the loaders have read it;
      // otherwise it stays on disk.
      if (cqaMode) {
        IOUtils.recursivelyRemove(uniqueTempDir);
      }
    } catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
    } finally {
      progressMonitor.endTask();
    }
  }

  /**
   * Calls preLaunch on all resultLoaders
   */
  private void preLaunch(List<ITestableInput> selection) {
    for (IResultsLoader resultLoader : _resultLoaders) {
      resultLoader.preLaunch(selection);
    }
  }

  protected void loadResults(String sConfigName, File uniqueTempDir, IProgressMonitor monitor) {
    // Each loader receives its own 100-unit sub-task, matching the total set here.
    monitor.startTask(Messages.LOADING_RESULTS, 100 * _resultLoaders.size());
    for (IResultsLoader resultLoader : _resultLoaders) {
      resultLoader.loadResults(sConfigName, uniqueTempDir, true,monitor.subTask(100));
    }
  }

  private void handleEngineLicense( EngineDescription engineDescription )
  {
    // before engine execution activate the preselected license, if defined for the engine
    final String sEngineId = engineDescription.getEngineId();
    final ILicenseService licenseService = ServiceUtil.getService(ILicenseService.class, _context);
    if (licenseService != null) {
      for (ILicenseDefinitionProvider definitionProvider : licenseService.getDefinitionProviders()) {
        final String sControllerId = definitionProvider.getLicenseDefinition().getControllerId();
        if (sControllerId.equals(sEngineId)){
          Logger.getLogger().debug("Attempting the before-run activation of license for " + sEngineId);
          licenseService.activateLicense(sEngineId);
          return;
        }
      }
    }
    Logger.getLogger().debug("No license definition for engine " + sEngineId + ", license activation will not be called.");
  }

  /**
   * Set up additional options in context based on engine id and update context preferences.
   */
  private static void processEnginePreferences(final EngineDescription engine, final IParasoftServiceContext context)
  {
    final IConfigurationPreferences configurationPreferences = PreferencesServiceUtil.getPreferences(
        IConfigurationPreferences.class, context);
    if (configurationPreferences == null) {
      return; // cannot find preferences, leave context as is
    }

    configurationPreferences.setCurrentEngineId(engine.getEngineId());

    final String localSuppressionsLocation = configurationPreferences.getLocalSuppressionsLocation();
    final Properties prefs = context.getPreferences();
    if (!UString.isEmpty( localSuppressionsLocation )) {
      prefs.setProperty("suppression.local.dir", localSuppressionsLocation);
    }
  }

  private static void processPreferences(IParasoftServiceContext context, File reportLocation, boolean cqaMode,
      boolean faMode ) throws OidcException
  {
    Properties prefs = context.getPreferences();
    // Fast mode means cqa or fa mode; "runtime.cqa_mode" stores this combined flag. For example,
    // cqaMode false and faMode true write "true" to both mode keys.
    boolean isFastMode = cqaMode | faMode;
    prefs.setProperty("runtime.cqa_mode", String.valueOf(isFastMode));
    prefs.setProperty("runtime.fa_mode", String.valueOf(faMode));
    prefs.setProperty("report.location", reportLocation.getAbsolutePath());
    prefs.setProperty("report.format", "xml");
    prefs.setProperty("report.separate_vm", "false");
    prefs.setProperty("report.mail.enabled", "false");
    // In fast mode publishing is always turned off; otherwise it is only defaulted to "false" when
    // unset, so an existing setting is kept.
    if (isFastMode || (prefs.getProperty( "report.dtp.publish" ) == null)) {
      prefs.setProperty( "report.dtp.publish", "false" );
    }
    if (isFastMode) {
      prefs.setProperty( "report.dtp.publish.src", "off" );
      prefs.setProperty("scope.scontrol", "false");
      prefs.setProperty("report.scontrol", "off");
    }
    prefs.setProperty("report.archive", "false");

    // An existing user configuration directory is kept; it is filled in only when absent.
    if( prefs.getProperty( "configuration.dir.user" ) == null ) {
      IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences(IConfigurationPreferences.class, context);
      if (preferences != null) {
        final String sUserConfigDir = preferences.getInternalUserConfigsLocation();
        prefs.setProperty("configuration.dir.user", sUserConfigDir);
      }
      else {
        Logger.getLogger().error("Unable to get preferences: IConfigurationPreferences");
      }
    }

    final IDtpPreferences dtpPreferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
    // Only an explicitly disabled preferences object clears the server; if the preferences are
    // missing, "dtp.server" is left as is.
    if (dtpPreferences != null && !dtpPreferences.isEnabled()) {
      // ensure that there will be no connection with DTP
      prefs.setProperty("dtp.server", "");
    }
    prefs.setProperty("license.release.on.exit", "false");
    prefs.setProperty("settings.validation", "false");

    final ITechSupportPreferences techSupportPreferences = PreferencesServiceUtil.getPreferences(ITechSupportPreferences.class, context);
    if (techSupportPreferences != null) {
      final File packages = techSupportPreferences.getPackagesDirectoryPath();
      if (packages != null) {
        prefs.setProperty("techsupport.archive.location", packages.getAbsolutePath());
      }
    }

    // OIDC client credentials are removed from the run's preferences in every mode; outside fast
    // mode, only an encrypted refresh token may be added back.
    prefs.remove("oidc.client.secret");
    prefs.remove("oidc.keystore");
    prefs.remove("oidc.keystore.password");
    prefs.remove("oidc.keystore.alias");

    if (!isFastMode) {
      IOidcService oidcService = ServiceUtil.getService(IOidcService.class, context);
      if (oidcService != null && oidcService.isEnabled()) {
        String refreshToken = oidcService.getRefreshToken(true);
        if (refreshToken != null) {
          try {
            // The token is stored only in encrypted form.
            refreshToken = CryptUtil.encryptPassword(refreshToken);
            // If encryption fails, the token is not stored at all.
            prefs.setProperty("oidc.refresh.token", refreshToken);
          } catch (UnsupportedEncodingException e) {
            Logger.getLogger().warn("OIDC token data encrypting failed", e);
          }
        }
      }
    }

    // Done last, so the IDE key carries a fresh timestamp that stays valid for ten minutes.
    IdeRuntimeUtil.setIdeControlled(context);
  }

  /**
   * Synchronized with the flag, so concurrent callers look up the configuration at most once.
   */
  private synchronized void initTestConfiguration()
  {
    if (_bConfigInitialized) {
      return;
    }
    _bConfigInitialized = true;

    if (UString.isEmpty(_sConfigUrl)) {
      Logger.getLogger().warn("Test configuration is not set.");
      return;
    }

    // The service registered under ITestConfigurationsService must also implement
    // ITestConfigurationsService2, or this cast throws ClassCastException.
    ITestConfigurationsService2 configurationsService = ( ITestConfigurationsService2) ServiceUtil.getService(ITestConfigurationsService.class, _context );
    if( configurationsService == null ) {
      Logger.getLogger().error("ITestConfigurationsService service not found");
      return;
    }

    _testConfiguration = configurationsService.getTestConfiguration(_sConfigUrl, true);
  }

  /**
   * The context handed to each engine. It exposes the prepared preferences, the configuration and
   * the console, all fixed at construction.
   */
  private static class TestConfigurationContext implements ITestConfigurationServiceContext, IConsoleServiceContext
  {
    private final Properties _preferences;
    private final ITestConfiguration _testConfig;
    private IConsole _console = null;

    TestConfigurationContext( IStorableServiceContext context, ITestConfiguration testConfiguration, ILocalSettingsFilter filter, IConsole console )
    {
      _console = console;
      _preferences = prepareLocalSettings(context, filter);
      _testConfig = testConfiguration;
    }

    @Override
    public Properties getPreferences()
    {
      return _preferences;
    }

    @Override
    public ITestConfiguration getTestConfiguration()
    {
      return _testConfig;
    }

    @Override
    public IConsole getConsole()
    {
      return _console;
    }

    /**
     * Merges the exported local settings of each preference group that has a provider and passes
     * the filter, then strips option keys of disabled engines.
     */
    private static Properties prepareLocalSettings(IStorableServiceContext context, ILocalSettingsFilter filter)
    {
      Properties preferences = context.getPreferences();
      for (IPreferences pref : PreferencesServiceUtil.getPreferencesWithLocalSettings(context)) {
        if (pref == null) {
          continue;
        }
        ILocalSettingsProvider lsProvider = pref.getLocalSettingsProvider();
        if (lsProvider == null) {
          continue;
        }
        if (filter == null || filter.isIncluded(pref)) {
          pref.getStore();
          Map<Object, Object> settings = lsProvider.exportSettings(context.getStore());
          for (Map.Entry<Object, Object> en : settings.entrySet()) {
            // Existing keys win: if preferences already hold "x=1" and a provider exports "x=2",
            // the value stays 1. Among providers, the first to export a key wins.
            if (!preferences.containsKey(en.getKey())) {
              preferences.put(en.getKey(), en.getValue());
            }
          }
        }
      }

      // remove option keys of disabled engines
      IEnginesPreferences enginePrefs = PreferencesServiceUtil.getPreferences(IEnginesPreferences.class, context);
      // Without engines preferences, options of disabled engines are not removed.
      if (enginePrefs == null) {
        Logger.getLogger().warn("Engines preferences are not available");
        return context.getPreferences();
      }

      List<String> engineIds = enginePrefs.getEngineIds();
      // For each disabled engine, all its option keys are removed, so engines never see them; an
      // engine with no key list is skipped.
      for (String sEngineId : engineIds) {
        if (enginePrefs.isEnabled(sEngineId)) {
          continue;
        }
        List<String> keys = enginePrefs.getOptionKeys(sEngineId);
        if (keys == null) {
          continue;
        }
        for (String sKey : keys) {
          preferences.remove(sKey);
        }
      }

      return context.getPreferences();
    }
  }

  /**
   * Key under which the current console name is kept in context-local data, so the next non-cqa
   * run can dispose that console.
   */
  private static final String _TEST_RUNNER_CONSOLE_NAME = "test.runner.console";

  private static IConsole prepareConsole(IStorableServiceContext context, ITestConfiguration testConfiguration, boolean cqaMode)
  {
    IConsole console;
    // In cqa mode one lazily created console is reused and cleared on each run; otherwise the
    // previous run's console is disposed and a new one is created.
    if (cqaMode) {
      console = new LazyInitConsole(Messages.CQA_CONSOLE_NAME, context);
      console.clear();
    }
    else {
      disposePreviousConsole(context);
      console = createConsole(context, testConfiguration);
    }

    return console;
  }


  private static IConsole createConsole( IStorableServiceContext context, ITestConfiguration testConfig )
  {
    IConsoleService service = ServiceUtil.getService(IConsoleService.class, context);
    if (service == null) {
      Logger.getLogger().warn("Console service was null");
      // In this fallback no console name is recorded, so nothing is disposed on the next run.
      return EmptyConsole.getInstance();
    }

    final Date currentDate = new Date(System.currentTimeMillis());
    final String sDate = DateFormat.getDateTimeInstance().format(currentDate);
    // The name is the configuration name followed by the localized date and time in parentheses,
    // for example "MyConfig (formatted time)", so each run gets its own console.
    final String sConsoleName = testConfig.getName() + " " + "(" + sDate + ")";
    ServiceContextLocalData.addContextData(context, _TEST_RUNNER_CONSOLE_NAME, sConsoleName);
    return service.getConsole(sConsoleName);
  }

  private static void disposePreviousConsole( IStorableServiceContext context )
  {
    IConsoleService service = ServiceUtil.getService(IConsoleService.class, context);
    if (service == null) {
      Logger.getLogger().warn("Console service was null");
      return;
    }

    final Object sConsoleName = ServiceContextLocalData.getContextData(context, _TEST_RUNNER_CONSOLE_NAME);
    // Covers both a missing entry (null) and a value of another type.
    if( !(sConsoleName instanceof String) ) {
      return;
    }

    // The entry is removed before disposal, so a later run will not try to dispose the same
    // console again.
    ServiceContextLocalData.removeContextData(context, _TEST_RUNNER_CONSOLE_NAME);
    service.disposeConsole((String) sConsoleName);
  }

  private synchronized void initEngines()
  {
    if (_availableEngines != null){
      return;
    }
    // The lists are created before any lookup, so the has* methods can test them even when a
    // lookup fails; in that case they stay empty and are never rebuilt.
    _availableEngines = new ArrayList<IAnalyzerRunnerService>();
    _disabledEngines = new ArrayList<IAnalyzerRunnerService>();
    _misconfiguredEngines = new ArrayList<IAnalyzerRunnerService>();

    List<IAnalyzerRunnerService> runnerServices = ServiceUtil.getServices( IAnalyzerRunnerService.class, _context);
    if (runnerServices == null || runnerServices.isEmpty()) {
      Logger.getLogger().warn("No IAnalyzerRunnerService found");
      return;
    }

    IEnginesPreferences preferences = PreferencesServiceUtil.getPreferences(IEnginesPreferences.class, _context);
    if (preferences == null) {
      Logger.getLogger().warn("Engines preferences are not available");
      return;
    }

    for(IAnalyzerRunnerService analyzerRunnerService : runnerServices) {
      EngineDescription desc = analyzerRunnerService.getEngineDescription();
      String sEngineId = desc.getEngineId();
      // A disabled engine goes to the disabled list and its options are not validated.
      if (!preferences.isEnabled(sEngineId)) {
        Logger.getLogger().warn("Engine " + sEngineId + " is disabled.");
        _disabledEngines.add(analyzerRunnerService);
        continue;
      }
      String sMisconfigurationMessage = null;
      for(EngineDescription.EngineOption option : desc.getOptions()) {
        try {
          String sValue = preferences.getOptionValue(sEngineId, option.getKey());
          // The first non-null validation message marks the engine as misconfigured and ends the
          // option loop.
          sMisconfigurationMessage = option.validate(sValue);
          if (sMisconfigurationMessage != null) break;
        } catch (Throwable t) {
          Logger.getLogger().warn(t);
          // A lookup or validation that throws also marks the engine as misconfigured, with a
          // fixed message.
          sMisconfigurationMessage = "Incompatible engine"; //Engine is not compatible
        }
      }
      // Only engines with no validation message are added to the available list, and only those
      // run in doRun.
      if (sMisconfigurationMessage != null) {
        Logger.getLogger().warn("Engine " + sEngineId + " is incorrectly configured: " + sMisconfigurationMessage);
        _misconfiguredEngines.add(analyzerRunnerService);
      } else {
        _availableEngines.add(analyzerRunnerService);
      }
    }
  }
}
