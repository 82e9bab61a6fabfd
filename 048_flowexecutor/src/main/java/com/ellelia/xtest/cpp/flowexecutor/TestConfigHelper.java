/*
 * Resolves which test configuration a command-line run uses, and stops the run when none can be
 * used. handleTestConfiguration copies the -config argument into the context preferences. It then
 * asks the configurations service from the factory for the named configuration, or asks a local
 * fallback that reads .properties files from two directories given in the preferences. It throws
 * BreakExecutionException to end the run after listing the configurations or on failure. A loaded
 * configuration has its legacy key prefixes renamed by updateConfigKeys and is checked for an
 * obsolete metrics switch.
 */
package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineContributor;
import com.ellelia.xtest.cpp.util.BreakExecutionException;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Static helper only; the private constructor keeps it from being created.
 */
class TestConfigHelper {

  private TestConfigHelper() {}

  /**
   * Loads a test configuration based on information given by the user.
   *
   * @param commandLineData parsed command line data provided by user
   * @param context         services context
   * @return loaded test configuration
   * @throws BreakExecutionException if a test configuration cannot be loaded or only the list of
   *                                 configurations was requested
   */
  static ITestConfiguration handleTestConfiguration(ICommandLineData commandLineData, IResultsServiceContext context)
      throws BreakExecutionException {
    ITestConfiguration testConfig = null;
    // When -config is given, its value is written into these context preferences, so it takes
    // precedence over any cpptest.configuration already set there. The lookup below reads the name
    // back from the same object.
    Properties config = context.getPreferences();
    String sConfiguration = UCommandLine.getSingleOptionArgument(commandLineData, CommandLineContributor.OPT_CONFIG,
    	CommandLineContributor.ID);
    if (sConfiguration != null) {
    	config.setProperty("cpptest.configuration", sConfiguration); //$NON-NLS-1$
    }
    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    ITestConfigurationsService provider = null;
    // The factory may be absent or may yield no service; in both cases the local fallback below is
    // used.
    ITestConfigurationsService.Factory factory = ServiceUtil
        .getService(ITestConfigurationsService.Factory.class);
    if (factory != null) {
      provider = factory.getService(context);
    }
    if (provider == null) {
      //
      // No test configuration provider available - fall back to a basic
      // local provider with limited capabilities.
      //
      Logger.getLogger().warn(
          "Cannot find any ITestConfigurationProviderService - "
              + "using built-in test configuration provider with limited capabilities");
      provider = new LocalTestConfigurationService(config);
    }
    // A non-null sBreakReason means the run stops. iBreakExitCode stays 0 for a listing request
    // and is set to 136 for both failure cases.
    String sBreakReason = null;
    int iBreakExitCode = 0;
    if (commandLineData.hasOption(CommandLineContributor.OPT_LIST_CONFIGS, CommandLineContributor.ID)) {
      List<String> configs = new ArrayList<>();
      // If the provider fails, the error is reported and the list stays empty. The header and hint
      // are still printed, and the run still stops.
      try {
        configs = provider.getAllTestConfigurationUrls();
      } catch (Throwable thr) {
        ServiceHelper.reportErrorInService(provider, thr);
      }
      console.separator();
      console.writeln(Messages.TestConfigHelper_AVAILABLE_CONFIGURATIONS);
      for (String sConfig : configs) {
        console.writeln("  " + sConfig); //$NON-NLS-1$
      }
      console.separator();
      console.writeln(Messages.TestConfigHelper_HINT_USE_CONFIG_OPTION);
      sBreakReason = "Requested list of test configurations"; //$NON-NLS-1$
    }
    // Reached only when no listing was requested. The name comes from the preferences, whether it
    // was set from -config above or was already there.
    if (sBreakReason == null) {
      String sConfigName = config.getProperty("cpptest.configuration"); //$NON-NLS-1$
      if (sConfigName != null) {
        // An exception from the provider is treated like a null result: it is reported, then the
        // load-failure message below is printed.
        try {
          testConfig = provider.getTestConfiguration(sConfigName);
        } catch (Throwable thr) {
          ServiceHelper.reportErrorInService(provider, thr);
        }
        if (testConfig == null) {
          sBreakReason = Messages.getFormatted(Messages.TestConfigHelper_COULD_NOT_LOAD_TEST_CONFIGURATION,
              new Object[]{sConfigName});
          iBreakExitCode = 136;
          console.separator(MessageSeverity.HIGH);
          console.writeln(Messages.getFormatted(Messages.ERROR, new Object[]{sBreakReason}), MessageSeverity.HIGH);
          console.writeln(Messages.TestConfigHelper_HINT_USE_LIST_CONFIGS_OPTION, MessageSeverity.HIGH);
        }
      } else {
        sBreakReason = Messages.TestConfigHelper_TEST_CONFIGURATION_NOT_SPECIFIED;
        iBreakExitCode = 136;
        console.separator(MessageSeverity.HIGH);
        console.writeln(Messages.getFormatted(Messages.ERROR, new Object[]{sBreakReason}), MessageSeverity.HIGH);
        console.writeln(Messages.TestConfigHelper_HINT_USE_CONFIG_OPTION, MessageSeverity.HIGH);
        console.writeln(Messages.TestConfigHelper_HINT_USE_LIST_CONFIGS_OPTION, MessageSeverity.HIGH);
      }
    }
    // This is the single exit for every break case. Past this point testConfig is non-null,
    // because both branches that leave it null set a break reason.
    if (sBreakReason != null) {
      throw new BreakExecutionException(sBreakReason, null, iBreakExitCode);
    }
    // Key renaming runs before the metrics check, which reads the properties again.
    updateConfigKeys(testConfig);
    //
    // When loading test configuration, report obsolete settings
    //
    // - check for obsolete metrics settings
    if ("true".equalsIgnoreCase(testConfig.getProperties().getProperty(_DEPRECATED_METRICS_MODULE_ENABLE_KEY))) { //$NON-NLS-1$
      // An obsolete metrics setting only warns: it is written to the console and reported as a
      // setup result, and the configuration is still returned.
      console.writeln(Messages.getFormatted(Messages.WARN,
          new Object[]{Messages.TestConfigHelper_OBSOLETE_METRICS_SETTINGS_FOUND}), MessageSeverity.HIGH);
      context.reportSetupResult(new SetupResult(Messages.TestConfigHelper_OBSOLETE_METRICS_SETTINGS_FOUND,
          1, Messages.TestConfigHelper_TEST_CONFIG_PROBLEMS));
    }
    return testConfig;
  }

  /**
   * Renames each key that starts with one of _CONFIG_KEYS_REPLACE_FROM to the same suffix under
   * the matching _CONFIG_KEYS_REPLACE_TO prefix, e.g. CDD-001.severity becomes CDD-DUPI.severity.
   * Only String-to-String entries are touched, only the first matching prefix counts, and the old
   * key stays when its new name already exists. New entries are collected in updatedProperties and
   * added after the loop, because adding to the map while iterating its entry set would break the
   * fail-fast iterator; removal goes through the iterator for the same reason.
   */
  private static void updateConfigKeys(ITestConfiguration testConfig) {
  Properties updatedProperties = new Properties(); 
  Properties tcProperties = testConfig.getProperties(); 
    for (Iterator<Map.Entry<Object, Object>> entryIterator = tcProperties.entrySet().iterator(); entryIterator
        .hasNext();) {
      Map.Entry<Object, Object> entry = entryIterator.next();
      if ((entry.getKey() instanceof String) && (entry.getValue() instanceof String)) {
        String sKey = (String) entry.getKey(); 
        for (int i = 0; i < _CONFIG_KEYS_REPLACE_FROM.length; i++) {
          if (sKey.startsWith(_CONFIG_KEYS_REPLACE_FROM[i])) {
            String sNewKey = _CONFIG_KEYS_REPLACE_TO[i] + sKey.substring(_CONFIG_KEYS_REPLACE_FROM[i].length());
            if (!tcProperties.containsKey(sNewKey)) {
              Logger.getLogger().debug("Update test configuration key: " + sKey + " --> " + sNewKey); //$NON-NLS-1$ //$NON-NLS-2$
              updatedProperties.setProperty(sNewKey, (String) entry.getValue());
              entryIterator.remove();
            }
            break;
          }
        }
      }
    }
    tcProperties.putAll(updatedProperties);
  }

  /**
   * Fallback used when no configurations service is available. Only listing and loading are
   * implemented; the other operations return null or false. Both directories are read from the
   * preferences given at construction, under configuration.dir.builtin and configuration.dir.user.
   */
  private static class LocalTestConfigurationService implements ITestConfigurationsService {

    private final Properties _prefs;

    LocalTestConfigurationService(Properties prefs) {
      _prefs = prefs;
    }

    public ITestConfiguration createConfiguration(String sConfigId, String[] asPath, Properties prefs) {
      return null;
    }

    public ITestConfiguration createConfiguration(String sName, ITestConfiguration testConfig) {
      return null;
    }

    public boolean deleteConfiguration(ITestConfiguration testConfig) {
      return false;
    }

    @Override
    public List<String> getAllTestConfigurationUrls() {
      List<String> configs = new ArrayList<>();
      String sName = null;
      int extLen = _CONFIG_FILE_EXT.length();
      //
      // Local built-in test configurations
      //
      for (File config : listConfigFiles(new File(_prefs.getProperty(_CONFIG_DIR_BUILTIN_KEY, "")))) {
        sName = config.getName();
        configs.add(_CONFIG_BUILTIN_PREFIX + sName.substring(0, sName.length() - extLen));
      }
      //
      // Local user test configurations
      //
      for (File config : listConfigFiles(new File(_prefs.getProperty(_CONFIG_DIR_USER_KEY, "")))) {
        sName = config.getName();
        configs.add(_CONFIG_USER_PREFIX + sName.substring(0, sName.length() - extLen));
      }
      return configs;
    }

    private static File[] listConfigFiles(File rootDir) {
      // Keeps only regular files ending in .properties; subdirectories are not searched.
      File[] configs = rootDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          return file.isFile() && file.getName().endsWith(_CONFIG_FILE_EXT);
        }
      });
      // listFiles returns null for a missing or unreadable directory
      if (configs == null) {
        return new File[0];
      }
      return configs;
    }

    public List<String> getAllTestConfigurationUrls(String sProvider) {
      return null;
    }

    public List<ITestConfigurationDataProvider> getDataProviders() {
      return null;
    }

    public List<String> getKnownProviderProtocols() {
      return null;
    }

    @Override
    public ITestConfiguration getTestConfiguration(String sConfigId) {
      ITestConfiguration testConfig = null;
      File configFile = new File(sConfigId);
      if (!configFile.isFile()) {
        File configLocation = null;
        String sConfigFileName = null;
        if (sConfigId.startsWith(_CONFIG_BUILTIN_PREFIX)) {
          configLocation = new File(_prefs.getProperty(_CONFIG_DIR_BUILTIN_KEY, ""));
          sConfigFileName = sConfigId.substring(_CONFIG_BUILTIN_PREFIX.length()).concat(_CONFIG_FILE_EXT);
        } else if (sConfigId.startsWith(_CONFIG_USER_PREFIX)) {
          configLocation = new File(_prefs.getProperty(_CONFIG_DIR_USER_KEY, ""));
          sConfigFileName = sConfigId.substring(_CONFIG_USER_PREFIX.length()).concat(_CONFIG_FILE_EXT);
        }
        if (configLocation != null && configLocation.isDirectory()) {
          configFile = new File(configLocation, sConfigFileName);
        }
      }
      if (configFile.isFile()) {
        final File CONFIG_FILE = configFile;
        // The returned configuration keeps only the file. getProperties reads that file again on
        // every call and returns a new Properties each time.
        testConfig = new ITestConfiguration() {

          public boolean isCompatibleConfig() {
            return true;
          }

          @Override
          public Properties getProperties() {
            Properties props = new Properties();
            ConfigurationUtil.appendPropertiesFromFile(props, CONFIG_FILE);
            return props;
          }

          public String[] getPath() {
            return null;
          }

          // Removes as many trailing characters as the extension has, e.g. foo.properties gives
          // foo.
          public String getName() {
            String sName = CONFIG_FILE.getName();
            return sName.substring(0, sName.length() - _CONFIG_FILE_EXT.length());
          }

          public String getConfigurationUrl() {
            return CONFIG_FILE.getAbsolutePath();
          }

        };
      }
      return testConfig;
    }

    public ITestConfiguration renameConfiguration(ITestConfiguration testConfig, String sNewName) {
      return null;
    }

    public boolean saveConfiguration(ITestConfiguration testConfig) {
      return false;
    }

  }

  private static final String _CONFIG_FILE_EXT = ".properties"; //$NON-NLS-1$

  /**
   * These id prefixes are shared by listing and lookup, so the names printed by -listconfigs can
   * be passed back to -config.
   */
  private static final String _CONFIG_BUILTIN_PREFIX = "builtin://"; //$NON-NLS-1$

  private static final String _CONFIG_USER_PREFIX = "user://"; //$NON-NLS-1$

  private static final String _CONFIG_DIR_BUILTIN_KEY = "configuration.dir.builtin"; //$NON-NLS-1$

  private static final String _CONFIG_DIR_USER_KEY = "configuration.dir.user"; //$NON-NLS-1$

  // old keys to replace
  private static final String[] _CONFIG_KEYS_REPLACE_FROM = new String[] { "CDD-001", "CDD-002", "CDD-003", "CDD-004" };
  // new keys from replacement
  private static final String[] _CONFIG_KEYS_REPLACE_TO = new String[] { "CDD-DUPI", "CDD-DUPC", "CDD-DUPS", "CDD-DUPM" };

  /**
   * When this property equals true, ignoring case, loading prints a warning and reports a setup
   * result.
   */
  private static final String _DEPRECATED_METRICS_MODULE_ENABLE_KEY = "com.ellelia.xtest.checker.metrics.enabled";

}
