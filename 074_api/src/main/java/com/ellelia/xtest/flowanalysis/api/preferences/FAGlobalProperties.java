/*
 * Holds the flow-analysis settings for one run, read from two property sets: the test
 * configuration and the local settings. One process-wide instance lives in INSTANCE. The static
 * initialize overloads replace it and then set up logging options, file encoding and file hashing;
 * the context overload also sets up the profiler. cleanUp releases the encoding and hash utilities
 * and clears the global object pools. Most getters look up their key on every call, so setters
 * that write into the stored copies take effect at once, while the rules-merge flag and five UTA
 * values are read only once, in the constructor. The UTA flag turns off graph swapping,
 * incremental analysis and CFG storage.
 */
package com.ellelia.xtest.flowanalysis.api.preferences;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.api.AnalysisDepthConfiguration;
import com.ellelia.xtest.flowanalysis.api.DepthConfigurationsManager;
import com.ellelia.xtest.flowanalysis.api.ITestConfigurationConstants;
import com.ellelia.xtest.flowanalysis.api.UFileEncoding;
import com.ellelia.xtest.flowanalysis.api.UFileHash;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.common.dev.UTesting;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * FA configuration parameters needed in FA api project.
 */
public class FAGlobalProperties implements IFAProperties, ITestConfigurationConstants {

  private Properties _testConfig; ///< XTest Java test configuration
  private Properties _localsettings; ///< XTest xtestlocal.settings properties
  /**
   * Supplies the default arguments for many lookups, plus the tool and FA version strings.
   */
  private DefaultsProvider _defaultsProvider;

  /* initialize properties that rarely change */
  private boolean _bRulesMergeEnabled;
  /**
   * These five fields, together with the rules-merge flag, are read once in the constructor and
   * never refreshed, so writing their keys into the properties returned by getTestConfigProperties
   * does not change them.
   */
  private boolean _bUTA_useMethodCallDescOutputFormat;
  private boolean _bUTA_prettyPrintConditions;
  private boolean _bUTA_methodCounterConsiderTargetObject;
  private String _sUTA_relativePathRootDir;
  private String _sUTA_externalUseRequiresNonnullMode;

  /* represents global configuration parameters */
  public static FAGlobalProperties INSTANCE = new FAGlobalProperties(new Properties(), new Properties(), new DefaultsProvider("?"));

  /* analysis parameters */
  public static final String MAX_PATH_LENGTH = "maxPathLength";
  /**
   * Accepted values of the hot-spot timeout strategy, passed as the allowed list by
   * getHotSpotTimeoutStrategy; time is its default.
   */
  public static final String HOTSPOT_TIMEOUT_STRATEGY_TIME = "time";
  public static final String HOTSPOT_TIMEOUT_STRATEGY_TICKS = "ticks";
  public static final String HOTSPOT_TIMEOUT_STRATEGY_OFF = "off";

  /* performance information */
  public static final String OUTPUT_PERFORMANCE_INFO_OFF = "off";
  /**
   * Values meant for getOutputPerformanceInfo, whose default is off.
   */
  public static final String OUTPUT_PERFORMANCE_INFO_RULE = "rule";
  public static final String OUTPUT_PERFORMANCE_INFO_SUMMARY = "summary";

  /**
   * Local-settings keys for the tool identity; getToolId and getToolVersion fall back to the
   * defaults provider's values for them.
   */
  private static final String _TOOL_ID = "flowanalysis.tool.id";
  private static final String _TOOL_VERSION = "flowanalysis.tool.version";
  // location of temporaries directory with a list of repositories
  private static final String _TMP_DIR_LOCATION = "flowanalysis.temp.dir";
  // if true then enable incremental analysis
  private static final String _LS_INCREMENTAL_ANALYSIS_ENABLED = "flowanalysis.incremental.analysis.enabled";
  //debug rule developer data
  private static final String _DEBUG_RULE_DEVELOPER_KEY_PREFIX = "flowanalysis.debug.rule.devel.";
  // comparing actual results with expected results functionality
  private static final String _DEBUG_COMPARE_WITH_REPORT = "flowanalysis.debug.compare.with.report";
  // save current results in given dir
  private static final String _DEBUG_COMPARE_TO_REPORT = "flowanalysis.debug.compare.to.report";
  /**
   * Joins tool id and rule id in the rule-developer debug key; for example, tool t and rule R1
   * give flowanalysis.debug.rule.devel.t.R1.
   */
  private static final String _SEPARATOR = "."; //$NON-NLS-1$
  // encoding to use to read and write files
  private static final String _ENCODING_ID = "com.ellelia.xtest.checker.flowanalysis.encodingId";

  /**
   * Resets INSTANCE to empty test configuration and local settings with "?" as the
   * defaults-provider version, so lookups get their default arguments; file encoding gets null
   * because there is no context. Any reference to the previous INSTANCE kept elsewhere still sees
   * the old values.
   */
  public static void initialize() {
    INSTANCE = new FAGlobalProperties(new Properties(), new Properties(), new DefaultsProvider("?"));
    FALoggingOptions.initialize();
    UFileEncoding.initialize(null);
    UFileHash.initialize();
    Logger.INSTANCE.debug("FAProperties: Initializing with default values.");
  }

  /**
   * Builds the defaults provider from the given FA version, initializes from the context and only
   * then logs the configuration; the same context serves as the service context, so sensitive
   * settings can be anonymized in that dump.
   */
  public static void initialize(ITestConfigurationServiceContext tcContext, String sFAVersion) {
    initialize(tcContext, new DefaultsProvider(sFAVersion));
    INSTANCE.debugDumpConfiguration(tcContext);
  }

  /**
   * Copies the context's test configuration properties and its preferences, used as local
   * settings, into a new INSTANCE before the helpers are initialized from the same context. Unlike
   * the version-string overload, this one writes no configuration dump.
   */
  public static void initialize(ITestConfigurationServiceContext tcContext, DefaultsProvider defaultsProvider) {
    INSTANCE = new FAGlobalProperties(tcContext.getTestConfiguration().getProperties(), tcContext.getPreferences(), defaultsProvider);

    FALoggingOptions.initialize(tcContext);
    UFileEncoding.initialize(tcContext);
    UFileHash.initialize();
    UProfiler.initialize(tcContext);
    UTLoggerWrapper.debug(Logger.INSTANCE.getParasoftLogger(), "FAProperties: Initializing from test configuration."); //$NON-NLS-1$
  }

  /**
   * Leaves INSTANCE in place; only helper resources and pools are released, so replacing the
   * settings is left to a later initialize call.
   */
  public static void cleanUp() {
    // Free resources allocated by the file encoding and hash utilities
    UFileEncoding.cleanUp();
    UFileHash.cleanUp();

    // Clear all global caches
    GlobalObjectPools.INSTANCE.clear();
  }

  /**
   * Copies both property sets so the setters below change only this object and never the caller's
   * properties. The cached fields are computed last, because their lookups need both copies and
   * the defaults provider.
   */
  protected FAGlobalProperties(Properties testConfig, Properties localSettings, DefaultsProvider defaultsProvider) {
    this._testConfig = new Properties();
    this._testConfig.putAll(testConfig);
    this._localsettings = new Properties();
    this._localsettings.putAll(localSettings);

    _defaultsProvider = defaultsProvider;

    // Default true; fixed for the life of this instance.
    _bRulesMergeEnabled = UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.rulesMergeEnabled", true);
    _bUTA_useMethodCallDescOutputFormat = UProperties.getBoolean(_testConfig, "flowanalysis.uta.set.method.call.desc.output.format", _defaultsProvider.shouldUtaUseMethodCallDescOutputFormat());
    _bUTA_prettyPrintConditions = UProperties.getBoolean(_testConfig, "flowanalysis.uta.pretty.print.conditions", _defaultsProvider.shouldUtaPrettyPrintConditions());
    _bUTA_methodCounterConsiderTargetObject = UProperties.getBoolean(_testConfig, "flowanalysis.uta.method.counter.consider.target.object", true);
    // No default is passed, so this stays null when the key is unset.
    _sUTA_relativePathRootDir = UProperties.getString(_testConfig, "flowanalysis.uta.relative.path.root.dir", null, null);
    // Only none, testinput and all are passed as accepted values; the default comes from the
    // defaults provider.
    _sUTA_externalUseRequiresNonnullMode = UProperties.getString(_testConfig, "flowanalysis.uta.external.use.requires.nonnull", _defaultsProvider.getUtaExternalUseRequiresNonnullMode(), new String[] { "none", "testinput", "all" });
  }

  /**
   * Writes test configuration, local settings and selected FA configuration values to the FA logger.
   */
  public void debugDumpConfiguration(IParasoftServiceContext context) {
    // Returns early under unit testing, so tests write no dump and need no system service.
    if (UTesting.isUnitTesting()) {
      return;
    }

    // The service may be null; getPrintableValue then prints values unchanged.
    ISystemService service = ServiceUtil.getService(ISystemService.class, context);
    StringBuilder sbInfo = new StringBuilder();
    appendProperties(sbInfo, "--- TestConfiguration options ---", _testConfig, service);
    appendProperties(sbInfo, "--- Localsettings options ---", _localsettings, service);
    appendFAConfiguration(sbInfo);
    // The UTA section is added only when UTA is on; it ends with its own separator line, before
    // the closing one below.
    if(isUtaEnabled()) {
      appendUtaConfiguration(sbInfo);
    }
    sbInfo.append("--- ---").append(IStringConstants.LINE_SEPARATOR);
    Logger.INSTANCE.getParasoftLogger().info(sbInfo.toString());
  }

  private void appendProperties(StringBuilder sbInfo, String sTitle, Properties properties, ISystemService service) {
    sbInfo.append(sTitle).append(IStringConstants.LINE_SEPARATOR);
    // stringPropertyNames yields only string keys with string values; sorting keeps the dump order
    // the same between runs.
    properties.stringPropertyNames().stream().sorted().forEach(sKey -> {
      sbInfo.append(sKey).append("=").append(getPrintableValue(service, sKey, properties.getProperty(sKey)));
      sbInfo.append(IStringConstants.LINE_SEPARATOR);
    });
  }

  private void appendFAConfiguration(StringBuilder sbInfo) {
    sbInfo.append("--- FAGlobalProperties ---").append(IStringConstants.LINE_SEPARATOR);
    // The two path limits come from the current depth configuration when one exists, so they may
    // differ from the raw keys printed in the sections above.
    sbInfo.append("   maxPathsCount=").append(getMaxPathsCount()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   maxPathLength=").append(getMaxPathLength()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   hotSpotTimeoutStrategy=").append(getHotSpotTimeoutStrategy()).append(IStringConstants.LINE_SEPARATOR);
    // Printed in milliseconds, although the key stores seconds.
    sbInfo.append("   hotSpotTimeoutTime=").append(getHotSpotTimeoutTimeValue()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   hotSpotTimeoutTicks=").append(getHotSpotTimeoutTicksValue()).append(IStringConstants.LINE_SEPARATOR);
  }

  private void appendUtaConfiguration(StringBuilder sbInfo) {
    sbInfo.append("--- UTAGlobalProperties ---").append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   unlimitedEnterMethodKinds=").append(getUtaUnlimitedEnterMethodKinds()).append(
        IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   limitedEnterMethodKinds=").append(getUtaLimitedEnterMethodKinds()).append(
        IStringConstants.LINE_SEPARATOR);
    // Printed under the short label limit.
    sbInfo.append("   limit=").append(getLimitedMethodCallDepth()).append(IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   notEnterStaticMethods=").append(getUtaNotEnterStaticMethod()).append(
        IStringConstants.LINE_SEPARATOR);
    sbInfo.append("   excludedEntryPointMethods=").append(getUtaExcludedEntryPointMethodKinds()).append(
        IStringConstants.LINE_SEPARATOR);
    sbInfo.append("--- ---").append(IStringConstants.LINE_SEPARATOR);
  }

  private static String getPrintableValue(ISystemService service, String sKey, String sValue) {
    // sensitive values are anonymized when a system service is available
    return service == null || !service.isSensitiveSetting(sKey) ? sValue : service.anonymizeSensitiveValue(sValue);
  }

  /**
   * Read from local settings, with the defaults provider's directory as the default.
   */
  public String getBdCacheDirectory() {
    return UProperties.getString(_localsettings, _TMP_DIR_LOCATION, _defaultsProvider.getBdCacheDirectoryDefault(), null);
  }

  /**
   * Both debug report paths have a null default and come from local settings.
   */
  public String getCompareToReport_debug() {
    return UProperties.getString(_localsettings, _DEBUG_COMPARE_TO_REPORT, null, null);
  }

  public String getCompareWithReport_debug() {
    return UProperties.getString(_localsettings, _DEBUG_COMPARE_WITH_REPORT, null, null);
  }

  /**
   * Reads any local-settings key directly, with a null default.
   */
  public String getCustomKeyValue(String sKey) {
    return UProperties.getString(_localsettings, sKey, null, null);
  }

  @Override
  public int getDepthOfAnalysis() {
    // Default depth is 2; setDepthOfAnalysis writes the same key.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.depthOfAnalysis", 2);
  }

  /**
   * Returns whether the optimisation which merges same
   * rules instances to single rule with many targets is enabled.
   */
  @Override
  public boolean isRulesMergeEnabled() {
    return _bRulesMergeEnabled;
  }

  /**
   * Returns true if one violation shall be reported per point, if argument
   * of violation is uninitialized variable - but each possible origin shall be reported
   * as part of one violation, not as separate violations.
   */
  @Override
  public boolean reportOneViolationPerPoint() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.oneViolationPerPoint", false);
  }

  public String getEncoding() {
    // Read from local settings, not the test configuration; defaults to UTF-8.
    return UProperties.getString(_localsettings, _ENCODING_ID, "UTF-8", null); //$NON-NLS-1$
  }

  /**
   * Returns timeout value [ms]
   */
  @Override
  public int getHotSpotTimeoutTimeValue() {
    // The key holds seconds and the result is milliseconds: the default 60 gives 60000. The
    // multiplication is done in int, so values above 2147483 seconds wrap around.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutSeconds", 60) * 1000;
  }

  @Override
  public int getHotSpotTimeoutTicksValue() {
    // The default is 10 * 60 * 10000 = 6,000,000 ticks.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutTicks", 10 * 60 * 10000);
  }

  @Override
  public int getHotSpotTimeoutValidationPart() {
    // Default 65; the key name marks it as a percentage.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutValidationPartPercents", 65);
  }

  public int getIncrementalCachesOptimizationPeriod() {
    // Default 30; the key gives no unit.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationPeriod", 30);
  }

  @Override
  public int getMaxPathLength() {
    // A current depth configuration overrides the test-configuration key entirely, so
    // setMaxPathLength has no visible effect while one is active. Without one, the default is
    // Integer.MAX_VALUE / 2 = 1073741823.
    AnalysisDepthConfiguration config = DepthConfigurationsManager.getCurrent(this);
    if (config != null) {
      return config.getMaxPathLength();
    }
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxPathLength", Integer.MAX_VALUE / 2);
  }

  @Override
  public int getMaxPathsCount() {
    // Same order as getMaxPathLength: the depth configuration first, then the key with default
    // 1073741823.
    AnalysisDepthConfiguration config = DepthConfigurationsManager.getCurrent(this);
    if (config != null) {
      return config.getMaxPathsCount();
    }
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxPathsCount", Integer.MAX_VALUE / 2);
  }

  @Override
  public long getMemoryConsumptionThreshold() {
    // Default -1; read as a long, although setMemoryConsumptionThreshold accepts only int values.
    return UProperties.getLong(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxMemoryThreshold", -1);
  }

  public String getRuleDeveloper_debug(String sToolId, String sRuleId) {
    // Default is the empty string, not null, so callers can tell an unset key only by emptiness.
    return UProperties.getString(_localsettings, _DEBUG_RULE_DEVELOPER_KEY_PREFIX + sToolId + _SEPARATOR + sRuleId, "",
        null);
  }

  /**
   * Returns the internal copy, not a snapshot: changes made through it are seen by every getter
   * that reads on demand, but not by the cached fields.
   */
  public Properties getTestConfigProperties() {
    return _testConfig;
  }

  /**
   * Also the internal copy; setIncrementalAnalysisEnabled writes into it.
   */
  public Properties getLocalSettingsProperties() {
    return _localsettings;
  }

  /**
   * Passes neither a default nor an accepted-value list.
   */
  public String getTestConfigPropertyString(String sKey) {
    return getTestConfigPropertyString(sKey, null, null);
  }

  /**
   * Passes null as the default.
   */
  public String getTestConfigPropertyString(String sKey, String[] correctValue) {
    return getTestConfigPropertyString(sKey, null, correctValue);
  }

  /**
   * Methods delegates to UProperties class
   * to provide access to test configuration parameters.
   */
  public int getIntegerTestConfigProperty(String sKey, int sDefault) {
    return UProperties.getInt(_testConfig, sKey, sDefault);
  }

  /**
   * Methods delegates to UProperties class
   * to provide access to test configuration parameters.
   */
  public double getDecimalTestConfigProperty(String sKey, double sDefault) {
    return UProperties.getDecimal(_testConfig, sKey, sDefault);
  }

  /**
   * Methods delegates to UProperties class
   * to provide access to test configuration parameters.
   */
  public long getLongTestConfigProperty(String sKey, long sDefault) {
    return UProperties.getLong(_testConfig, sKey, sDefault);
  }

  /**
   * The string overloads all end here; correctValue is the accepted-value list, as
   * getHotSpotTimeoutStrategy uses it, and null passes no list.
   */
  public String getTestConfigPropertyString(String sKey, String sDefault, String[] correctValue) {
    return UProperties.getString(_testConfig, sKey, sDefault, correctValue);
  }

  /**
   * Returns the id of the tool using FlowAnalysis.
   */
  public String getToolId() {
    // A value in local settings takes precedence over the defaults provider's tool name;
    // getToolVersion follows the same pattern.
    return UProperties.getString(_localsettings, _TOOL_ID, _defaultsProvider.getToolName(), null);
  }

  /**
   * Method provides current version of particular product using FlowAnalysis.
   */
  public String getToolVersion() {
    return UProperties.getString(_localsettings, _TOOL_VERSION, _defaultsProvider.getToolVersion(), null);
  }

  /**
   * Methods returns version/build number of current FlowAnalysis project initialized in this class.
   */
  public String getFAVersion() {
    // Comes only from the defaults provider, without any property lookup.
    return _defaultsProvider.getFAVersion();
  }

  public String graphSwappingPath() {
    // Read from local settings with an empty-string default.
    return UProperties.getString(_localsettings, "com.ellelia.xtest.checker.flowanalysis.graphSwappingLocation", "", null);
  }

  @Override
  public boolean isAssemblyCodeReportingDisabled() {
    // Both reporting switches default to true, meaning the reporting is disabled.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.assemblyReportingDisabled", true);
  }

  @Override
  public boolean isCauselessReportingDisabled() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.originlessReportingDisabled", true);
  }

  public boolean isGraphSwappingEnabled() {
    // UTA mode makes this false before the key is read; otherwise the key decides, defaulting to
    // the provider's value.
    return !isUtaEnabled()
        && UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.graphSwappingEnabled", _defaultsProvider.isGraphSwappingEnabled());
  }

  @Override
  public String getHotSpotTimeoutStrategy() {
    // Accepted values are off, ticks and time; the default is time.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutStrategy", HOTSPOT_TIMEOUT_STRATEGY_TIME,
        new String[] { HOTSPOT_TIMEOUT_STRATEGY_OFF, HOTSPOT_TIMEOUT_STRATEGY_TICKS,
            HOTSPOT_TIMEOUT_STRATEGY_TIME });
  }

  public boolean isIncrementalAnalysisEnabled() {
    // False when UTA or CFG storage is on, and only then is the key read. For example, storage on
    // and the key true still give false.
    return !isUtaEnabled()
        && !isCfgStorageEnabled()
        && UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalEnabled",
            _defaultsProvider.isIncrementalAnalysisEnabled());
  }

  public boolean isIncrementalCachePerFileEnabled() {
    // Unlike isIncrementalAnalysisEnabled, this switch is not gated by UTA or CFG storage.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalCachesPerFileEnabled",
        _defaultsProvider.isIncrementalCachePerFileEnabled());
  }

  public boolean isIncrementalCachesOptimizationEnabled() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationEnabled", true);
  }

  @Override
  public boolean isShowInfeasiblePaths() {
    // Both infeasible-path display and obligatory loop entry default to false.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.showInfeasible", false);
  }

  public boolean isEnteringIntoLoopObligatory() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.alwaysEnterIntoLoop", false);
  }

  public void setAssemblyCodeReportingDisabled(boolean value) {
    // The setters write strings into the test-configuration copy and take effect on the next
    // getter call; none of them changes the cached fields.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.assemblyReportingDisabled", Boolean.toString(value));
  }

  public void setCauselessReportingDisabled(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.originlessReportingDisabled", Boolean.toString(value));
  }

  public void setDepthOfAnalysis(int value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.depthOfAnalysis", Integer.toString(value));
  }

  public void setGraphSwappingEnabled(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.graphSwappingEnabled", Boolean.toString(value));
  }

  public void setHotSpotTimeoutStrategy(String value) {
    // Stored as given; the three strategy values are checked only when getHotSpotTimeoutStrategy
    // reads the key back.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutStrategy", value);
  }

  public void setHotSpotTimeoutTimeValue(int value) {
    // Takes seconds, while getHotSpotTimeoutTimeValue returns milliseconds: setting 5 makes the
    // getter return 5000.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutSeconds", Integer.toString(value));
  }

  public void setHotSpotTimeoutTicksValue(int value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutTicks", Integer.toString(value));
  }

  public void setIncrementalAnalysisEnabled(boolean value) {
    // Writes the local-settings key as well as the test-configuration key that
    // isIncrementalAnalysisEnabled reads; that getter still returns false under UTA or CFG
    // storage.
    _localsettings.setProperty(_LS_INCREMENTAL_ANALYSIS_ENABLED, Boolean.toString(value));
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.incrementalEnabled", Boolean.toString(value));
  }

  public void setIncrementalCachesOptimizationEnabled(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationEnabled", Boolean.toString(value));
  }

  public void setIncrementalCachesOptimizationPeriod(int value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationPeriod", Integer.toString(value));
  }

  public void setMaxPathLength(int value) {
    // Ignored by getMaxPathLength while a depth configuration is current; setMaxPathsCount behaves
    // the same way toward getMaxPathsCount.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.maxPathLength", Integer.toString(value));
  }

  public void setMaxPathsCount(int value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.maxPathsCount", Integer.toString(value));
  }

  public void setMemoryConsumptionThreshold(int value) {
    // Stores an int under the key that getMemoryConsumptionThreshold reads as a long.
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.maxMemoryThreshold", Integer.toString(value));
  }

  public void setShowInfeasiblePaths(boolean value) {
    _testConfig.setProperty("com.ellelia.xtest.checker.flowanalysis.showInfeasible", Boolean.toString(value));
  }

  /**
   * Returns true if the given test configuration enables running all rules.
   */
  public static boolean isRunAllRulesEnabled(Properties testConfig) {
    // Static and given its properties as a parameter, so it works on any configuration without
    // going through INSTANCE.
    return UProperties.getBoolean(testConfig, "com.ellelia.xtest.checker.flowanalysis.runAllRules", false);
  }

  public boolean isEnteringIntoMultipleCfgsEnabled() {
    // Default true.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.enterMultipleCfg", true);
  }

  public boolean isJCSCfgStorageEnabled() {
    // Both JCS storage switches come from local settings: storage defaults on, clearing on
    // exception defaults off.
    return UProperties.getBoolean(_localsettings, "flowanalysis.storage.jcs", true);
  }

  public boolean shouldClearJcsStorageWhenJcsExceptionOccurs() {
    return UProperties.getBoolean(_localsettings, "flowanalysis.remove.jcs.repository.when.jcsexception.occurs", false);
  }

  public int getMaximumNumberOfArrayElementsInInitializer() {
    // Defaults are 5 elements for initializers and 1000 for the fake value provider.
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxNumberOfArrayElementsInInitializer", 5);
  }

  public int getMaximumNumberOfArrayElementsInFakeValueProvider() {
    return UProperties.getInt(_testConfig, "com.ellelia.xtest.checker.flowanalysis.maxNumberOfArrayElementsInFakeValueProvider", 1000);
  }

  public boolean areAssertsEnabled() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.assertsEnabled", true);
  }

  public boolean isCompactDataPreanalysisUsed() {
    // Both preanalysis switches come from local settings: compact data defaults on, disabling
    // defaults off.
    return UProperties.getBoolean(_localsettings, "flowanalysis.compact.data.preanalysis", true);
  }

  public boolean isPreanalysisDisabled() {
    return UProperties.getBoolean(_localsettings, "flowanalysis.preanalysis.disabled", false);
  }

  public boolean ignoreFlowAnalysisRepositoryVersion() {
    return UProperties.getBoolean(_localsettings, "flowanalysis.ignore.repository.version", false);
  }

  public boolean isCfgStorageEnabled() {
    // False under UTA whatever the key says; when true it turns incremental analysis off.
    return !isUtaEnabled()
        && UProperties.getBoolean(_localsettings, "flowanalysis.storage.enabled", false);
  }

  public String getDetailedViolFile() {
    // Empty string when unset.
    return UProperties.getString(_localsettings, "flowanalysis.detailed.violations.info.file", "", null);
  }

  public String getErrnoVariableRegex() {
    // The default is an alternation of errno variable names; a configured value is returned
    // instead of the default, not merged with it.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.errnoVariableRegex",
        "errno|_errno|__errno|__iar_Errno|_Errno", null);
  }

  public String getErrnoFunctionRegex() {
    // The default alternation is built from two concatenated string literals.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.errnoFunctionRegex",
        "_errno|__errno|__gh_errno_ptr|__errno_location|__aeabi_errno_addr"
        + "|__get_errno_ptr|__rxabi_errno_addr|__rt_errno_addr|___errno|_Geterrno|cyg_error_get_errno_p|_GetErrno|_ST_errno|__c6xabi_errno_addr", null);
  }

  public String getCtypeGccFunctionRegex() {
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.ctypeGccFunctionRegex",
        "__locale_ctype_ptr|__ctype_b_loc", null);
  }

  public String getCtypeGccVariableRegex() {
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.ctypeGccVariableRegex", "__ctype_ptr__", null);
  }

  public boolean isJavaParallelGraphBuilding() {
    // From local settings, default true.
    return UProperties.getBoolean(_localsettings, "com.ellelia.xtest.checker.flowanalysis.javaParallelGraphBuilding", true);
  }

  public boolean parallelizeByGraphs() {
    // Always false during unit testing, whatever the key says.
    return !UTesting.isUnitTesting()
        && UProperties.getBoolean(_localsettings, "flowanalysis.parallelize.by.graphs", true);
  }

  public boolean sortInputsByCfgCount() {
    return UProperties.getBoolean(_localsettings, "flowanalysis.sort.inputs.by.cfg.count", true);
  }

  public boolean isLegacyMessagesForRuleEnabled(String sRuleId) {
    // The ALL key enables legacy messages for every rule; otherwise a per-rule key is built with
    // hyphens turned into dots, so rule A-B-1 reads flowanalysis.legacy.messages.for.A.B.1.
    // sRuleId is dereferenced only when the ALL key is false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.legacy.messages.for.ALL", false)
        || UProperties.getBoolean(_localsettings,
            "flowanalysis.legacy.messages.for." + sRuleId.replace('-', '.'), false);
  }

  public boolean shouldConsiderNoreturnFunctionTerminators() {
    // Default true; showGraphFailsAsSetupProblems below defaults to false.
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.considerNoreturnFunctionsTerminators", true);
  }

  public boolean showGraphFailsAsSetupProblems() {
    return UProperties.getBoolean(_testConfig, "com.ellelia.xtest.checker.flowanalysis.showGraphFailsAsSetupProblems", false);
  }

  public boolean showViolationLength() {
    // From local settings, default false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.log.violations.length", false);
  }

  public boolean isUtaEnabled() {
    // This flag gates graph swapping, CFG storage, incremental analysis and the UTA section of the
    // debug dump.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.enabled", false);
  }

  public String getUtaInputFile() {
    // The three UTA file locations default to null.
    return UProperties.getString(_testConfig, "flowanalysis.uta.input.file", null, null);
  }

  public String getUtaOutputFile() {
    return UProperties.getString(_testConfig, "flowanalysis.uta.output.file", null, null);
  }

  public String getUtaOutputDir() {
    return UProperties.getString(_testConfig, "flowanalysis.uta.output.dir", null, null);
  }

  public boolean shouldUtaReduceNullComparison() {
    // Default taken from the defaults provider.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.reduce.null.comparison", _defaultsProvider.shouldUtaReduceNullComparison());
  }

  public boolean shouldHideNonCompletedData() {
    // Default false; hideNonCompletedData reads through this method.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.hide.incomplete.conditions", false);
  }

  /**
   * Same as {@link #shouldHideNonCompletedData()}; the name used by the precondition output.
   */
  public boolean hideNonCompletedData() {
    return shouldHideNonCompletedData();
  }

  /**
   * File the precondition analysis writes its diagnostic data to, or null when none is set.
   */
  public String getUtaDiagnosticFile() {
    return UProperties.getString(_testConfig, "flowanalysis.uta.diagnostic.file", null, null);
  }

  /**
   * Whether null checks of the results of StringBuilder/StringBuffer toString() and append(...)
   * are dropped from preconditions (they are never null). On by default.
   */
  public boolean shouldUtaReduceStringBufferNullChecks() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.reduce.string.buffer.null.checks", true);
  }

  /**
   * Whether the precondition analysis enters every called method. Off by default.
   */
  public boolean shouldUtaEnterAll() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.enter.all", false);
  }

  /**
   * Whether the precondition analysis enters methods of the analysed class hierarchy. Off by
   * default.
   */
  public boolean shouldUtaEnterClassHierarchy() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.enter.class.hierarchy", false);
  }

  /**
   * Kinds of methods the precondition analysis enters; the same key and value as
   * {@link #getUtaUnlimitedEnterMethodKinds()}.
   */
  public Set<String> getUtaEnterMethodKinds() {
    return getUtaUnlimitedEnterMethodKinds();
  }

  /**
   * Whether the .NET analysis runs on Roslyn-built graphs, in which source-level call parameters
   * are checked too. Off by default.
   */
  public boolean isRoslynEnabled() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.roslyn.enabled", false);
  }

  public boolean shouldHideEntriesWithEmptyPaths() {
    // Default taken from the defaults provider, as for the condition-location switch below.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.hide.entries.with.empty.paths", _defaultsProvider.shouldHideEntriesWithEmptyPaths());
  }

  public boolean shouldUtaOutputConditionLocations() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.output.condition.locations", _defaultsProvider.shouldUtaOutputConditionLocations());
  }

  public boolean shouldUtaPrettyPrintConditions() {
    // Cached at construction.
    return _bUTA_prettyPrintConditions;
  }

  public boolean shouldAnalyzeProjectByProject() {
    // Default false.
    return UProperties.getBoolean(_testConfig, "flowanalysis.analyze.project.by.project", false);
  }

  public boolean shouldUTAMethodCounterConsiderTargetObject() {
    // Cached at construction; default true.
    return _bUTA_methodCounterConsiderTargetObject;
  }

  public Set<String> getUtaExcludedEntryPointMethodKinds() {
    // A comma list from the key or from the provider's default string, turned into a set by
    // splitByCharComma.
    String sProp = UProperties.getString(_testConfig, "flowanalysis.uta.excluded.entry.point.method.kinds", _defaultsProvider.getUtaExcludedEntryPointMethodKinds(), null);
    return splitByCharComma(sProp);
  }

  public boolean shouldUtaHideNotFinishedPaths() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.hide.not.finished.paths", _defaultsProvider.shouldUtaHideNotFinishedPaths());
  }

  public boolean shouldUtaShowRecipeID() {
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.show.recipe.id", _defaultsProvider.shouldUtaShowRecipeID());
  }

  public boolean shouldUtaShowFAVersion() {
    // Default true, fixed here rather than taken from the provider.
    return UProperties.getBoolean(_testConfig, "flowanalysis.uta.show.fa.version", true);
  }

  public Set<String> getUtaUnlimitedEnterMethodKinds() {
    // getUtaEnterMethodKinds returns this same set.
    String sProp = UProperties.getString(_testConfig, "flowanalysis.uta.enter.method.kinds", _defaultsProvider.getUtaUnlimitedEnterMethodKinds(), null);
    return splitByCharComma(sProp);
  }

  public Set<String> getUtaLimitedEnterMethodKinds() {
    // The empty default gives an empty set.
    String sProp = UProperties.getString(_testConfig, "flowanalysis.uta.limited.enter.method.kinds", "", null);
    return splitByCharComma(sProp);
  }

  public int getLimitedMethodCallDepth() {
    // Default 0.
    return UProperties.getInt(_testConfig, "flowanalysis.uta.limited.method.call.depth", 0);
  }

  public Set<String> getUtaNotEnterStaticMethod() {
    String sProp = UProperties.getString(_testConfig, "flowanalysis.uta.not.enter.static.methods", "", null);
    return splitByCharComma(sProp);
  }

  public boolean shouldUtaUseMethodCallDescOutputFormat() {
    // Both this and the nonnull mode below were cached at construction.
    return _bUTA_useMethodCallDescOutputFormat;
  }

  public String getUtaExternalUseRequiresNonnullMode() {
    return _sUTA_externalUseRequiresNonnullMode;
  }

  public String getUtaRelativePathRootDir() {
    return _sUTA_relativePathRootDir;
  }

  /**
   * Splits on commas, trims each part and drops empty ones; the HashSet removes duplicates and
   * keeps no order. For example, " a, ,b,a " gives {a, b}.
   */
  private Set<String> splitByCharComma(String sProp) {
    Set<String> result = new HashSet<>();
    for (String value : sProp.split(",")) {
      value = value.trim();
      if (!value.isEmpty()) {
        result.add(value);
      }
    }
    return result;
  }

  public int getDumpGraphsLevel() {
    return UProperties.getInt(_localsettings, "flowanalysis.dump.graphs.level", 0);
  }

  public String getDumpGraphsLocation() {
    return UProperties.getString(_localsettings, "flowanalysis.dump.graphs.location", null, null);
  }

  /**
   * Splits on commas without trimming or dropping empty parts, unlike splitByCharComma, so "a, b"
   * gives "a" and " b". An unset key returns UString.EMPTY rather than null.
   */
  public String[] getDumpGraphFiles() {
    String sValue = UProperties.getString(_localsettings, "flowanalysis.dump.graphs.files", null, null);
    if (sValue == null) {
      return UString.EMPTY;
    }
    return sValue.split(",");
  }

  public String[] getDumpGraphMethods() {
    // Same splitting and unset handling as getDumpGraphFiles.
    String sValue = UProperties.getString(_localsettings, "flowanalysis.dump.graphs.methods", null, null);
    if (sValue == null) {
      return UString.EMPTY;
    }
    return sValue.split(",");
  }

  public String getDumpViolationFile() {
    // Null when unset.
    return UProperties.getString(_localsettings, "flowanalysis.dump.violation.location", null, null);
  }

  public List<String> getGenerateCfgsForFiles() {
    ArrayList<String> result = new ArrayList<>();
    // Semicolon-separated, with empty parts skipped: "a;;b" gives [a, b]. With the empty default,
    // "".split gives one empty part, so an unset key yields an empty list.
    String sValue = UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.generateCfgsForFiles", "", null);
    if (sValue != null) {
      for (String s : sValue.split(";")) {
        if (!s.isEmpty()) {
          result.add(s);
        }
      }
    }
    return result;
  }

  public String getGenerateCfgsForMethods() {
    // Default taken from the defaults provider.
    return UProperties.getString(_testConfig, "com.ellelia.xtest.checker.flowanalysis.generateCfgsForMethods",
        _defaultsProvider.getGenerateCfgsForMethodsDefault(), null);
  }

  public String getOutputPerformanceInfo() {
    // Read from local settings; no accepted-value list is passed, unlike
    // getHotSpotTimeoutStrategy.
    return UProperties.getString(_localsettings, "flowanalysis.output.performance.info", OUTPUT_PERFORMANCE_INFO_OFF, null);
  }

  public String[] getSuspiciousPointSearchLimitFile() {
    String sValue = UProperties.getString(_localsettings, "flowanalysis.sp.search.limit.file", null, null);
    // Returns null when unset, where the dump-graph getters return UString.EMPTY, so callers must
    // check for null.
    return sValue == null ? null : sValue.split(",");
  }

  public String[] getSuspiciousPointSearchLimitMethod() {
    String sValue = UProperties.getString(_localsettings, "flowanalysis.sp.search.limit.method", null, null);
    return sValue == null ? null : sValue.split(",");
  }

  public String[] getAdditionalAssembliesDirs() {
    ArrayList<String> result = new ArrayList<>();
    // Same semicolon splitting as getGenerateCfgsForFiles, returned as an array; this key does not
    // start with flowanalysis.
    String sValue = UProperties.getString(_localsettings, "dottest.reference.assemblies.dirs", "", null);
    if (sValue != null) {
      for (String s : sValue.split(";")) {
        if (!s.isEmpty()) {
          result.add(s);
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }
  
  public String[] getMultiprocessAdditionalJavaOpts() {
    ArrayList<String> result = new ArrayList<>();
    // Each semicolon-separated part becomes one option, so "-Xmx2g;-Dx=1" gives two entries.
    String sValue = UProperties.getString(_localsettings, "flowanalysis.mp.additional.java.opts", "", null);
    if (sValue != null) {
      for (String s : sValue.split(";")) {
        if (!s.isEmpty()) {
          result.add(s);
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }

  public boolean isSkipDeprecatedViolationData() {
    // Unlike every other getter here, it passes only the key and no property set, so neither
    // stored copy is consulted.
    return UProperties.getBoolean("flowanalysis.skip.deprecated.violation.data", false);
  }

  public int getILDataReaderPageBitSize() {
    // Default 20. The further arguments 10 and 30 are Integer objects, so a null can go in either
    // position, as getILDataReaderMaxPageCount does.
    return UProperties.getInt(_localsettings, "flowanalysis.ildata.reader.page.bit.size", 20, Integer.valueOf(10), Integer.valueOf(30));
  }

  public int getILDataReaderMaxPageCount() {
    // Default 80, with 1 and null as the further arguments.
    return UProperties.getInt(_localsettings, "flowanalysis.ildata.reader.max.page.count", 80, Integer.valueOf(1), null);
  }

  public boolean reportViolationsForGeneratedCode() {
    // From local settings, default false.
    return UProperties.getBoolean(_localsettings, "flowanalysis.report.violations.for.generated.code", false);
  }

}
