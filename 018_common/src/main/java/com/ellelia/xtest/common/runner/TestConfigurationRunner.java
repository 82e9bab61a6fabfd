package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.analyzers.api.runner.EngineDescription;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerService;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerServiceContext;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.console.IShellAwareConsoleProvider;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.httpclient.DefaultProxySettingsProvider;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.license.LicenseAutoReleaseSemaphore;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.IOidcPreferences;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Handles required runner services to perform analysis on given test
 * configuration.
 */
public class TestConfigurationRunner {

  private final IStorableServiceContext _context;

  private boolean _bConfigInitialized = false;
  private ITestConfiguration _testConfiguration = null;

  private List<IAnalyzerRunnerService> _availableEngines = null;
  private List<IAnalyzerRunnerService> _disabledEngines = null;
  private List<IAnalyzerRunnerService> _misconfiguredEngines = null;
  private List<IResultsLoader> _resultLoaders = null;

  private String _sConfigUrl = null;

  private final ILocalSettingsFilter _localSettingsFilter;

  private final IShellAwareConsoleProvider _consoleProvider;

  private static final String _TEST_RUNNER_CONSOLE_NAME = "test.runner.console"; //$NON-NLS-1$

  protected final static String IGNORE_PROXY_IDE_SETTINGS = "parasoft.runner.ignoreProxySettings"; //$NON-NLS-1$

  /**
   * Creates runner for given test configuration.
   * 
   * @param context
   *          objects context.
   * @param sConfigUrl
   *          url of the test configuration to analyze.
   * @param resultLoaders
   *          loaders of the analysis results.
   * @param localSettingsFilter
   *          filter used for validating local settings
   * @param consoleProvider
   *          provider of a console to pass through the context.
   */
  public TestConfigurationRunner(IStorableServiceContext context,
                                 String sConfigUrl,
                                 List<IResultsLoader> resultLoaders,
                                 ILocalSettingsFilter localSettingsFilter,
                                 IShellAwareConsoleProvider consoleProvider) {
    _context = context;
    _resultLoaders = resultLoaders;
    _sConfigUrl = sConfigUrl;
    _localSettingsFilter = localSettingsFilter;
    _consoleProvider = consoleProvider;
  }

  /**
   * Fetches test configuration object from configuration service.
   * 
   * @return fetched test configuration.
   */
  public ITestConfiguration getTestConfiguration() {
    initTestConfiguration();
    return _testConfiguration;
  }

  /**
   * Checks whether runner has available engines.
   * 
   * @return <code>true</code> if there are available engines, otherwise return
   *         <code>false</code>.
   */
  public boolean hasAvailableEngines() {
    initEngines();
    return !_availableEngines.isEmpty();
  }

  /**
   * Checks whether there are any engines that are not available, because they
   * were disabled in preferences.
   */
  public boolean hasDisabledEngines() {
    initEngines();
    return !_disabledEngines.isEmpty();
  }

  /**
   * Checks whether there are any engines that are not available, because they
   * were misconfigured in preferences.
   */
  public boolean hasMisconfiguredEngines() {
    initEngines();
    return !_misconfiguredEngines.isEmpty();
  }

  /**
   * The list of available, disabled and misconfigured engines.
   */
  public String listEngines() {
    //@formatter:off
    return new StringBuilder()
        .append("Available: ") //$NON-NLS-1$
        .append(_availableEngines)
        .append(" Disabled: ") //$NON-NLS-1$
        .append(_disabledEngines)
        .append(" Misconfigured: ") //$NON-NLS-1$
        .append(_misconfiguredEngines).toString();
    //@formatter:on
  }

  /**
   * Runs analysis on InputObjects chosen by user.
   * 
   * @param selection
   *          list of object to process.
   * @param progressMonitor
   *          monitor used to show progress made by the process.
   * @param cqaMode
   *          flag telling whether this process is started in CQA mode.
   * 
   * @throws OidcException
   */
  public void run(List<ITestableInput> selection, IProgressMonitor progressMonitor, boolean cqaMode) throws OidcException {
    this.run(selection, progressMonitor, cqaMode, false);
  }

  /**
   * Runs analysis on InputObjects chosen by user.
   * 
   * @param selection
   *          list of object to process.
   * @param progressMonitor
   *          monitor used to show progress made by the process.
   * @param cqaMode
   *          flag telling whether this process is started in CQA mode.
   * @param faMode
   *          flag telling whether this process is started for Fast Analysis.
   * @throws OidcException
   */
  public void run(List<ITestableInput> selection, IProgressMonitor progressMonitor, boolean cqaMode, boolean faMode) throws OidcException {

    // A missing configuration or an empty set of engines ends the run quietly, after logging,
    // without starting the progress monitor.
    if (getTestConfiguration() == null) {
      Logger.getLogger().error("Unable to load active configuration"); //$NON-NLS-1$
      return;
    }

    if (!this.hasAvailableEngines()) {
      Logger.getLogger().info("No active analyzer engines found."); //$NON-NLS-1$
      return;
    }

    if (progressMonitor.isCanceled()) {
      UTelemetry.reportEvent("xtest.test.configuration.run.canceled", _context); //$NON-NLS-1$
      return;
    }

    doRun(selection, progressMonitor, cqaMode, faMode);
  }

  // Executes analysis with current configuration.
  protected void doRun(List<ITestableInput> selection,
                       IProgressMonitor progressMonitor,
                       boolean cqaMode,
                       boolean faMode) throws OidcException {
    ITestConfiguration testConfiguration = getTestConfiguration();

    IConsole console = prepareConsole(testConfiguration, cqaMode, faMode);
    // The context is built once per run and shared by all engines, so preferences set for one
    // engine remain visible to the next.
    RunnerContextImpl configurationContext = new RunnerContextImpl(_context, testConfiguration, _localSettingsFilter, console);

    doRun(selection, progressMonitor, cqaMode, faMode, configurationContext);
  }

  private void doRun(List<ITestableInput> selection,
                     IProgressMonitor progressMonitor,
                     boolean cqaMode,
                     boolean faMode,
                     RunnerContextImpl runnerContext) throws OidcException {
    String sConfigName = runnerContext.getTestConfiguration().getName();
    // Work is sized as 100 units per available engine plus 20 for result loading, so two engines
    // give 220 units. Each engine gets a 100-unit sub-task and the loaders get the final 20.
    progressMonitor.startTask(NLS.getFormatted(Messages.RUNNING_CONFIGURATION, sConfigName), 100 * _availableEngines.size() + 20);
    File uniqueTempDir = null;
    try {
      // Create unique temporary directory for results
      uniqueTempDir = FileUtil.createUniqueTempDir(_context, "report"); //$NON-NLS-1$
      preLaunch(selection);

      processPreferences(runnerContext, uniqueTempDir, cqaMode, faMode);
      // Engines run one after another in list order. Each iteration first activates the engine's
      // license, points configuration preferences at that engine, and merges proxy system
      // properties into the shared context, and only then runs the engine.
      for (IAnalyzerRunnerService analyzerRunnerService : _availableEngines) {
        handleEngineLicense(analyzerRunnerService.getEngineDescription());
        processEnginePreferences(analyzerRunnerService.getEngineDescription(), runnerContext);
        processEngineSystemProperties(runnerContext);

        // Cancellation is only checked between engines. Returning here skips result loading for
        // engines that already finished, but the outer finally still ends the monitor.
        if (progressMonitor.isCanceled()) {
          UTelemetry.reportEvent("xtest.test.configuration.run.canceled", _context); //$NON-NLS-1$
          return;
        }
        IProgressMonitor subTask = progressMonitor.subTask(100);
        LicenseAutoReleaseSemaphore semaphore = new LicenseAutoReleaseSemaphore(_context);

        PerformanceMeter meter = Profiler.getProfiler("TestConfigRunner analysis run profiler").getMeter(TestConfigurationRunner.class, //$NON-NLS-1$
                                                                                                         "IAnalyzerRunnerService.run"); //$NON-NLS-1$
        meter.reset();

        // Any Throwable from one engine is logged and swallowed, so a failing engine does not stop
        // the remaining engines or result loading.
        try {
          // Suspend license auto release timer during analysis
          semaphore.suspendAutoReleaseTimer();

          meter.start();
          analyzerRunnerService.run(runnerContext, selection, subTask);
          if (subTask.isCanceled()) {
            UTelemetry.reportEvent("xtest.test.configuration.run.canceled", _context); //$NON-NLS-1$
          }
        }
        catch (Throwable t) {
          Logger.getLogger().error(t);
        }
        finally {
          subTask.endTask();
          // Allow the license auto release timer to fire again
          semaphore.restoreAutoReleaseTimer();
          meter.stop();
        }
      }
      // Results are loaded from the shared temp directory only once, after every engine has run.
      // That is why all engines write XML reports into the same unique directory.
      IProgressMonitor subTask = progressMonitor.subTask(20);
      loadResults(sConfigName, uniqueTempDir, subTask);
      // The report directory is removed only in CQA mode. In other modes it stays on disk after
      // loading.
      if (cqaMode) {
        IOUtils.recursivelyRemove(uniqueTempDir);
      }
    }
    catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
    }
    finally {
      progressMonitor.endTask();
    }
  }

  private void preLaunch(List<ITestableInput> selection) {
    // Every loader is told about the selection before any engine runs.
    for (IResultsLoader resultLoader : _resultLoaders) {
      resultLoader.preLaunch(selection);
    }
  }

  protected void loadResults(String sConfigName, File uniqueTempDir, IProgressMonitor monitor) {
    monitor.startTask(Messages.LOADING_RESULTS, 100 * _resultLoaders.size());
    for (IResultsLoader resultLoader : _resultLoaders) {
      // Each loader gets 100 units of the monitor, and all loaders read from the same report
      // directory.
      resultLoader.loadResults(sConfigName, uniqueTempDir, true, monitor.subTask(100));
    }
  }

  /**
   * Checks if there is a license definition for the engine and makes a license
   * activation call for licenses that require such.
   */
  private void handleEngineLicense(EngineDescription engineDescription) {
    // License activation happens for the first definition provider whose controller ID equals the
    // engine ID. Without a license service or a match, only a debug message is logged.
    String sEngineId = engineDescription.getEngineId();
    ILicenseService licenseService = ServiceUtil.getService(ILicenseService.class, _context);
    if (licenseService != null) {
      for (ILicenseDefinitionProvider definitionProvider : licenseService.getDefinitionProviders()) {
        String sControllerId = definitionProvider.getLicenseDefinition().getControllerId();
        if (sControllerId.equals(sEngineId)) {
          //Even though the license service's methods expect a license ID, for these types of licenses, it should
          //always be equivalent to the controller / engine ID
          Logger.getLogger().debug("Attempting the before-run activation of license for " + sEngineId); //$NON-NLS-1$
          licenseService.activateLicense(sEngineId);
          return;
        }
      }
    }
    Logger.getLogger().debug("No license definition for engine " + sEngineId + ", license activation will not be called."); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static void processEnginePreferences(EngineDescription engine, IParasoftServiceContext context) {
    IConfigurationPreferences configurationPreferences = PreferencesServiceUtil.getPreferences(IConfigurationPreferences.class,
                                                                                               context);
    if (configurationPreferences == null) {
      return;
    }
    configurationPreferences.setCurrentEngineId(engine.getEngineId());

    // The location of the local suppressions file is passed to the engine as a
    // global property.
    String localSuppressionsLocation = configurationPreferences.getLocalSuppressionsLocation();
    Properties prefs = context.getPreferences();
    if (!UString.isEmpty(localSuppressionsLocation)) {
      prefs.setProperty("suppression.local.dir", localSuppressionsLocation); //$NON-NLS-1$
    }
  }

  private void processEngineSystemProperties(RunnerContextImpl runnerContext) {
    // Setting the JVM system property "parasoft.runner.ignoreProxySettings" to true stops IDE
    // proxy settings from being passed to engines.
    if (Boolean.getBoolean(IGNORE_PROXY_IDE_SETTINGS)) {
      return;
    }
    // pass IDE proxy settings to the engine as system properties
    IProxySettingsProviderService proxySettingsProvider = ServiceUtil.getService(IProxySettingsProviderService.class);
    if (proxySettingsProvider == null) {
      return;
    }
    for (IProxySettingsProviderService.ProxyConfig proxyConfig : proxySettingsProvider.getProxyConfiguration()) {
      Properties props = DefaultProxySettingsProvider.toJavaSystemProperties(proxyConfig);
      // Proxy properties are added to a single Properties object that lives for the whole run, so
      // they accumulate across engines. Later proxy configs overwrite earlier keys.
      runnerContext._systemProperties.putAll(props);
    }
  }

  private void processPreferences(IParasoftServiceContext context,
                                  File reportLocation,
                                  boolean cqaMode,
                                  boolean faMode) throws OidcException {
    Properties prefs = context.getPreferences();
    // CQA and Fast Analysis both count as fast mode. The "runtime.cqa_mode" property is true for
    // either, while "runtime.fa_mode" is true only for Fast Analysis.
    boolean isFastMode = cqaMode | faMode;
    prefs.setProperty("runtime.cqa_mode", String.valueOf(isFastMode)); //$NON-NLS-1$
    prefs.setProperty("runtime.fa_mode", String.valueOf(faMode)); //$NON-NLS-1$

    prefs.setProperty("report.file.name", "report"); //$NON-NLS-1$ //$NON-NLS-2$
    prefs.setProperty("report.location", reportLocation.getAbsolutePath()); //$NON-NLS-1$
    prefs.setProperty("report.format", "xml"); //$NON-NLS-1$ //$NON-NLS-2$

    // Do not put separate engines reports into separate directories
    prefs.setProperty("report.separate_vm", "false"); //$NON-NLS-1$ //$NON-NLS-2$

    // Disable mail notification
    prefs.setProperty("report.mail.enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$

    // Do not send reports to server
    if (isFastMode || prefs.getProperty("report.dtp.publish") == null) { //$NON-NLS-1$
      prefs.setProperty("report.dtp.publish", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if( isFastMode ) {
      // Disable source code in publish
      prefs.setProperty("report.dtp.publish.src", "off"); //$NON-NLS-1$ //$NON-NLS-2$
      prefs.setProperty("scope.scontrol", "false"); //$NON-NLS-1$ //$NON-NLS-2$
      prefs.setProperty("report.scontrol", "off"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Disable report archive
    prefs.setProperty("report.archive", "false"); //$NON-NLS-1$ //$NON-NLS-2$

    // If user config directory is not set, then set it to the directory from
    // IConfigurationPreferences.
    if (prefs.getProperty("configuration.dir.user") == null) { //$NON-NLS-1$
      IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences(IConfigurationPreferences.class,
                                                                                    context);
      if (preferences != null) {
        String sUserConfigDir = preferences.getInternalUserConfigsLocation();
        prefs.setProperty("configuration.dir.user", sUserConfigDir); //$NON-NLS-1$
      }
      else {
        Logger.getLogger().error("Unable to get preferences: " + IConfigurationPreferences.class.getSimpleName()); //$NON-NLS-1$
      }
    }

    IDtpPreferences dtpPreferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
    if (dtpPreferences != null && !dtpPreferences.isEnabled()) {
      // Disable DTP automatic publishing
      prefs.setProperty("dtp.server", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The EULA acceptance key is built through localizeCompanyName, so the actual property name
    // depends on that mapping.
    prefs.setProperty(ParasoftConstants.localizeCompanyName("parasoft.eula.accepted"), "true"); //$NON-NLS-1$ //$NON-NLS-2$

    // Do not release the license on exit
    prefs.setProperty("license.release.on.exit", "false"); //$NON-NLS-1$//$NON-NLS-2$

    // Disable settings validation
    prefs.setProperty("settings.validation", "false"); //$NON-NLS-1$ //$NON-NLS-2$

    ITechSupportPreferences preferences = PreferencesServiceUtil.getPreferences(ITechSupportPreferences.class, context);
    if (preferences != null) {
      File packagesDirectoryPath = preferences.getPackagesDirectoryPath();
      if (packagesDirectoryPath != null) {
        prefs.setProperty("techsupport.archive.location", packagesDirectoryPath.getAbsolutePath()); //$NON-NLS-1$
      }
    }
    prefs.setProperty("techsupport.create.on.exit", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    
    // Keystore-based OIDC settings are always removed. The only OIDC credential passed on is the
    // refresh token set below, and only outside fast mode.
    prefs.remove("oidc.keystore"); //$NON-NLS-1$
    prefs.remove("oidc.keystore.password"); //$NON-NLS-1$
    prefs.remove("oidc.keystore.alias"); //$NON-NLS-1$

    if (!isFastMode) {
      IOidcService oidcService = ServiceUtil.getService(IOidcService.class, context);
      if (oidcService != null && oidcService.isEnabled()) {
        // If encryption fails, the token is not stored at all. The offline CLI mode is set
        // only when the host application is not in command-line mode.
        String refreshToken = oidcService.getRefreshToken(true);
        if (refreshToken != null) {
          try {
            refreshToken = CryptUtil.encryptPassword(refreshToken);
            prefs.setProperty("oidc.refresh.token", refreshToken); //$NON-NLS-1$
          }
          catch (Exception exc) {
            Logger.getLogger().warn("OIDC token data encrypting failed.", exc); //$NON-NLS-1$
          }
          finally {
            if (!UApplication.get().isCommandLineMode()) {
              prefs.setProperty("oidc.cli.mode", IOidcPreferences.OidcCLIMode.Offline.name()); //$NON-NLS-1$
            }
          }  
        }
      }
    }
    
    // configure telemetry
    UTelemetry.setTelemetryProperties(_context, prefs);

    // mark the run as IDE controlled
    IdeRuntimeUtil.setIdeControlled(context);
  }

  /**
   * Initialization runs at most once. The flag is set before the checks, so a missing URL or
   * service leaves the configuration null for good, and later calls do not retry.
   */
  private synchronized void initTestConfiguration() {
    if (_bConfigInitialized) {
      return;
    }
    _bConfigInitialized = true;

    if (UString.isEmpty(_sConfigUrl)) {
      Logger.getLogger().warn("Test configuration is not set."); //$NON-NLS-1$
      return;
    }

    ITestConfigurationsService2 configurationsService = (ITestConfigurationsService2) ServiceUtil.getService(ITestConfigurationsService.class, _context);
    if (configurationsService == null) {
      Logger.getLogger().error("ITestConfigurationsService service not found"); //$NON-NLS-1$
      return;
    }

    // The result of getTestConfiguration may be null. Callers such as run() treat null as a load
    // failure.
    _testConfiguration = configurationsService.getTestConfiguration(_sConfigUrl, true);
  }

  /**
   * A non-null _availableEngines marks the lists as built. All three lists are created before any
   * early return, so the has*Engines methods never see null, even when no services or preferences
   * exist.
   */
  private synchronized void initEngines() {
    if (_availableEngines != null) {
      return;
    }

    _availableEngines = new ArrayList<IAnalyzerRunnerService>();
    _disabledEngines = new ArrayList<IAnalyzerRunnerService>();
    _misconfiguredEngines = new ArrayList<IAnalyzerRunnerService>();

    List<IAnalyzerRunnerService> runnerServices = ServiceUtil.getServices(IAnalyzerRunnerService.class, _context);
    if (runnerServices == null || runnerServices.isEmpty()) {
      Logger.getLogger().warn("No IAnalyzerRunnerService found"); //$NON-NLS-1$
      return;
    }

    IEnginesPreferences preferences = PreferencesServiceUtil.getPreferences(IEnginesPreferences.class,
                                                                            _context);
    // Without engine preferences every list stays empty, so run() reports that no active engines
    // were found.
    if (preferences == null) {
      Logger.getLogger().warn("Engines preferences are not available");
      return;
    }

    for (IAnalyzerRunnerService analyzerRunnerService : runnerServices) {
      EngineDescription desc = analyzerRunnerService.getEngineDescription();
      String sEngineId = desc.getEngineId();
      if (!preferences.isEnabled(sEngineId)) {
        /*
         * The engine is disabled in preferences.
         */
        Logger.getLogger().warn("Engine " + sEngineId + " is disabled."); //$NON-NLS-1$ //$NON-NLS-2$
        _disabledEngines.add(analyzerRunnerService);
        continue;
      }
      String sMisconfigurationMessage = null;
      // The first option whose validation returns a message stops the scan and marks the engine as
      // misconfigured.
      for (EngineDescription.EngineOption option : desc.getOptions()) {
        /*
         * Check if the engine is properly configured.
         */
        try {
          String sValue = preferences.getOptionValue(sEngineId, option.getKey());
          sMisconfigurationMessage = option.validate(sValue);
          if (sMisconfigurationMessage == null) {
            continue;
          }
        }
        catch (Throwable t) {
          Logger.getLogger().warn(t);
          // Prevents a failure from crashing the rest of IDE on some
          // inconsequential failure
          sMisconfigurationMessage = "Incompatible engine"; //$NON-NLS-1$
          continue;
        }
        break;
      }
      if (sMisconfigurationMessage != null) {
        Logger.getLogger().warn("Engine " + sEngineId + " is incorrectly configured: " + sMisconfigurationMessage); //$NON-NLS-1$ //$NON-NLS-2$
        _misconfiguredEngines.add(analyzerRunnerService);
      }
      else {
        // Engine is ready to go
        _availableEngines.add(analyzerRunnerService);
      }
    }
  }

  public interface ILocalSettingsFilter {

    boolean isIncluded(IPreferences pref);

  }

  private static class RunnerContextImpl implements IAnalyzerRunnerServiceContext, IConsoleServiceContext {

    private final Properties _preferences;
    private final Properties _systemProperties;

    private final ITestConfiguration _testConfig;
    private IConsole _console = null;

    RunnerContextImpl(IStorableServiceContext context, ITestConfiguration testConfiguration, ILocalSettingsFilter filter, IConsole console) {
      _console = console;
      _preferences = prepareLocalSettings(context, filter);
      _systemProperties = new Properties();
      _testConfig = testConfiguration;
    }

    @Override
    public Properties getPreferences() {
      return _preferences;
    }

    public ITestConfiguration getTestConfiguration() {
      return _testConfig;
    }

    public Properties getEngineSystemProperties() {
      return _systemProperties;
    }

    @Override
    public IConsole getConsole() {
      return _console;
    }

    /**
     * Local settings are merged into the context's own Properties, so the changes persist in the
     * caller's context. Keys that already exist win over exported local settings.
     */
    private static Properties prepareLocalSettings(IStorableServiceContext context, ILocalSettingsFilter filter) {
      Properties preferences = context.getPreferences();
      for (IPreferences pref : PreferencesServiceUtil.getPreferencesWithLocalSettings(context)) {
        if (pref == null) {
          continue;
        }
        ILocalSettingsProvider lsProvider = pref.getLocalSettingsProvider();
        if (lsProvider == null) {
          continue;
        }
        else if (filter != null && !filter.isIncluded(pref)) {
          continue;
        }
        // The result of getStore() is discarded, and the export reads from context.getStore().
        pref.getStore();
        for (Map.Entry<Object, Object> entry : lsProvider.exportSettings(context.getStore()).entrySet()) {
          if (!preferences.containsKey(entry.getKey())) {
            preferences.put(entry.getKey(), entry.getValue());
          }
        }
      }

      /* Remove options of disabled engines */
      IEnginesPreferences enginePrefs = PreferencesServiceUtil.getPreferences(IEnginesPreferences.class, context);
      if (enginePrefs == null) {
        Logger.getLogger().warn("Engines preferences are not available");
        return context.getPreferences();
      }
      List<String> engineIds = enginePrefs.getEngineIds();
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
   * Prepares console for given test configuration. Disposes old console if
   * there is one associated with this context's console service.
   * 
   * @param testConfiguration
   *          the test configuration which determines name of console.
   * @param cqaMode
   *          flag telling whether the run is in CQA mode.
   * @param faMode
   *          flag telling whether the run is for Fast Analysis.
   * @return the console.
   */
  private IConsole prepareConsole(ITestConfiguration testConfiguration, boolean cqaMode, boolean faMode) {
    // CQA and Fast Analysis reuse one shared console per mode and clear it, instead of creating a
    // new dated console for each run.
    if (cqaMode | faMode) {
      // log cqa testing in one console output
      IConsole console = _consoleProvider.getLazyConsole(cqaMode ? Messages.CQA_CONSOLE_NAME
                                                                : Messages.FA_FOR_UTA_CONSOLE_NAME);
      console.clear();
      return console;
    }
    // Only one dated console per provider is kept. The name of the previous console is stored in
    // context-local data under a key made from the console name prefix and the provider hash.
    disposePreviousConsole();
    return createConsole(testConfiguration);
  }

  /**
   * Creates a new console named after the test configuration and the current
   * date.
   * 
   * @param testConfig
   *          the test configuration which determines name of console.
   * @return the new console.
   */
  private IConsole createConsole(ITestConfiguration testConfig) {

    // An unconfigured provider yields EmptyConsole, and no console name is recorded for later
    // disposal.
    if (!_consoleProvider.isConfigured()) {
      Logger.getLogger().warn("Console service was null"); //$NON-NLS-1$
      return EmptyConsole.getInstance();
    }

    Date currentDate = new Date(System.currentTimeMillis());
    String sDate = DateFormat.getDateTimeInstance().format(currentDate);
    String sConsoleName = testConfig.getName() + " " + "(" + sDate + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    IConsole console = _consoleProvider.getConsole(sConsoleName);
    String consoleHash = _consoleProvider.getProviderHash();
    ServiceContextLocalData.addContextData(_context, _TEST_RUNNER_CONSOLE_NAME + consoleHash, sConsoleName);
    return console;
  }

  /**
   * Disposes the console previously created for this context's console
   * provider, if there is one.
   */
  private void disposePreviousConsole() {

    if (!_consoleProvider.isConfigured()) {
      Logger.getLogger().warn("Console service was null");
      return;
    }

    String consoleHash = _consoleProvider.getProviderHash();
    Object consoleName = ServiceContextLocalData.getContextData(_context, _TEST_RUNNER_CONSOLE_NAME + consoleHash);
    // Nothing is disposed unless a String name was recorded by createConsole.
    if (!(consoleName instanceof String)) {
      return;
    }
    ServiceContextLocalData.removeContextData(_context, _TEST_RUNNER_CONSOLE_NAME + consoleHash);
    _consoleProvider.disposeConsole((String)consoleName);
  }

}
