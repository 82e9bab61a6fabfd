package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariableResolvingStoreWrapper;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.reports.preferences.GraphStartDatePatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is meant to hold settings that are used for reports generation.
 */
public class ReportSettings {

  /**
   * preference store
   */
  private IParasoftPreferenceStore _store = null;
  private IParasoftServiceContext _context = null;
  private IVariablesResolver _resolver = null;

  /**
   * default rules to include
   */
  public static final String DEF_RULES = "none";

  /**
   * Date format used to store start date as a preference value
   */
  public static final String START_DATA_FORMAT = "MM/dd/yy";

  /**
   * Constructor
   * 
   * @param context
   *          context to use for values resolution
   * @param resolver
   */
  public ReportSettings(IParasoftServiceContext context, IVariablesResolver resolver) {
    // The store is built before the resolver and context fields are set, so initStore works only
    // from its arguments and must not call resolveVariables, which reads those fields.
    initStore(context, resolver);
    _resolver = resolver;
    _context = context;
  }

  /**
   * Constructor
   * 
   * @param store
   * @param context
   *          context to use for values resolution
   * @param resolver
   */
  public ReportSettings(IParasoftPreferenceStore store, IVariablesResolver resolver,
      IParasoftServiceContext context) {
    // This store is used as given: unlike the other constructor, no local settings are patched in
    // and no variable-resolving wrapper is added, so values are resolved only where a getter calls
    // resolveVariables.
    _store = store;
    // Old keys are handled here too, so both constructors leave the store in the same key layout.
    PreferenceStoreUtil.handleOldKeys(_store, OLD_KEY_MAPPING);
    _resolver = resolver;
    _context = context;
  }

  /**
   * Returns preference store for this settings
   * 
   * @return
   */
  public IParasoftPreferenceStore getStore() {
    return _store;
  }

  /**
   * Returns context associated with this settings
   * 
   * @return
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Returns true if the suppressed messages are enabled.
   * 
   * @return
   */
  public boolean isSuppresedMsgsEnabled() {
    // A missing key is checked first because the store's own default for an absent boolean need
    // not match the default this class wants; here absent means false.
    if (!_store.contains("report.suppressed_msgs")) {
      return false;
    }
    return _store.getBoolean("report.suppressed_msgs");
  }

  /**
   * Returns true if authors details are enabled.
   * 
   * @return
   */
  public boolean isAuthorsDetailsEnabled() {
    // Absent means true here, unlike the suppressed-messages flag.
    if (!_store.contains("report.authors_details")) {
      return true;
    }

    return _store.getBoolean("report.authors_details");
  }

  /**
   * Returns true if contexts details are enabled.
   * 
   * @return
   */
  public boolean isContextsDetailsEnabled() {
    if (!_store.contains("report.contexts_details")) {
      return true;
    }

    return _store.getBoolean("report.contexts_details");
  }

  /**
   * Returns corresponding reports fixed width
   * 
   * @return
   */
  public String getReportFixedWidth() {
    if (!_store.contains("report.fixed.width")) {
      return null;
    }

    return _store.getString("report.fixed.width");
  }

  /**
   * Returns coverage limit for coverage reports
   * 
   * @return
   */
  public int getReportCoverageLimit() {
    if (!_store.contains("report.coverage.limit")) {
      // Coverage limit defaults to 40 when unset; the stored value is read as an int without any
      // range check.
      return 40;
    }

    return _store.getInt("report.coverage.limit");
  }

  /**
   * Returns the link only mode setting with variables resolved.
   * 
   * @return
   */
  public String getSendLinksOnly() {
    if (!_store.contains("report.mail.compact")) {
      // Absent gives an empty string rather than null, so callers can compare the result without a
      // null check.
      return "";
    }

    return resolveVariables(_store.getString("report.mail.compact"));
  }

  /**
   * Returns true if development errors are enabled.
   * 
   * @return
   */
  public boolean isDevErrorsEnabled() {
    if (!_store.contains("report.developer_errors")) {
      return true;
    }

    return _store.getBoolean("report.developer_errors");
  }

  /**
   * Returns true if code associations are enabled.
   * 
   * @return
   */
  public boolean isAssociationsEnabled() {
    if (!_store.contains("report.associations")) {
      return true;
    }

    return _store.getBoolean("report.associations");
  }

  /**
   * Returns true if the development reports are enabled.
   * 
   * @return
   */
  public boolean isDevReportsEnabled() {
    if (!_store.contains("report.developer_reports")) {
      return false;
    }

    return _store.getBoolean("report.developer_reports");
  }

  /**
   * Returns true if development reports are enabled.
   * 
   * @param sValue
   * @return
   */
  public static boolean isDevReportsEnabled(String sValue) {
    // Blank or null input counts as disabled; anything other than "true" ignoring case also parses
    // to false.
    if (UString.isEmptyTrimmed(sValue)) {
      return false;
    }

    return Boolean.parseBoolean(sValue);
  }

  /**
   * Returns true if statistics are enabled, false otherwise
   * 
   * @return
   */
  public boolean isStatisticsEnabled() {
    // No contains check: an absent key yields whatever the store returns by default.
    return _store.getBoolean("report.statistics");
  }

  /**
   * Returns true if graphs are enabled, false otherwise
   * 
   * @return
   */
  public boolean isGraphsEnabled() {
    return _store.getBoolean("report.graphs");
  }

  /**
   * Returns graph's start date
   * 
   * @return
   */
  public String getGraphStartDate() {
    return _store.getString("report.graph.start_date");
  }

  /**
   * Returns true if report should be generated, false otherwise
   * 
   * @return
   */
  public boolean isGenerateReports() {
    // Command line mode overrides the stored preference entirely.
    if (UApplication.isCommandLineMode()) {
      // always generate reports in CLI mode
      return true;
    }
    if (!_store.contains("results.generate.report.key")) {
      return true;
    }

    return _store.getBoolean("results.generate.report.key");
  }

  /**
   * Returns true if report should be published to share, false otherwise.
   * 
   * @return
   */
  public boolean isPublishToShare() {
    return _store.getBoolean("report.dtp.publish");
  }

  /**
   * Returns true if report's history should be published to share, false otherwise.
   * 
   * @return
   */
  public boolean isPublishHistoryToShare() {
    return _store.getBoolean(PUBLISH_HISTORY_TO_DTP);
  }

  /**
   * Returns true if report should be uploaded to TCM, false otherwise
   * 
   * @return
   */
  public boolean isUploadToTCM() {
    if (!_store.contains("results.upload.report.to.tcm.key")) {
      return false;
    }

    return _store.getBoolean("results.upload.report.to.tcm.key");
  }

  /**
   * Return true if the parameters for each test are included in the test results
   * 
   * @return
   */
  public boolean isTestParams() {
    if (!_store.contains("report.test_params")) {
      return true;
    }

    return _store.getBoolean("report.test_params");
  }

  /**
   * Returns session tag name.
   * 
   * @return
   */
  public String getSessionTag() {
    if (!_store.contains("session.tag")) {
      // Missing key and blank value both fall back to the same branch-and-environment pattern, so
      // the tag is never left blank unless the resolved pattern is.
      return resolveVariables("${scontrol_branch}-${exec_env}");
    }

    String sTag = _store.getString("session.tag");
    if (sTag.trim().length() <= 0) {
      sTag = resolveVariables("${scontrol_branch}-${exec_env}");
    }

    return sTag;
  }

  /**
   * Returns URL to rules documentation.
   * 
   * @return
   */
  public String getRulesDocsUrl() {
    // Values that are already URLs are returned untouched; only local paths are converted.
    String sDocsDir = _store.getString("report.rules");
    // convert a local path into URL form ending with a separator
    if (UString.isNonEmpty(sDocsDir) && !UURL.isURL(sDocsDir)) {
      URL rulesDocsUrl = UURL.toURL(sDocsDir);
      // If the path cannot be turned into a URL, the raw path is returned as it was stored.
      if (rulesDocsUrl != null) {
        sDocsDir = rulesDocsUrl.toExternalForm();
        // A trailing separator lets callers append a rule file name directly, e.g. "file:/docs"
        // becomes "file:/docs/".
        if (!sDocsDir.endsWith("/") && !sDocsDir.endsWith("\\")) {
          sDocsDir += '/';
        }
      }
    }
    return sDocsDir;
  }

  /**
   * Returns true if list of active rules should be presented, otherwise returns false.
   * 
   * @return
   */
  public boolean isShowActiveRulesEnabled() {
    if (!_store.contains("report.active_rules")) {
      return true;
    }

    return _store.getBoolean("report.active_rules");
  }

  /**
   * Returns option that determines where the list of setup problems is presented.
   * 
   * @return
   */
  public String getReportSetupProblems() {
    if (!_store.contains("report.setup.problems")) {
      return REPORT_SETUP_PROBLEMS_DEFAULT;
    }

    String sSetupProblems = _store.getString("report.setup.problems");
    // Comparison is case and whitespace insensitive, so " TOP " is accepted and returned as "top".
    String sTrimmedValue = sSetupProblems.trim().toLowerCase();
    if (!("bottom".equals(sTrimmedValue)) &&
        !("top".equals(sTrimmedValue)) &&
        !("hidden".equals(sTrimmedValue))) {
      // Any value outside bottom, top and hidden is logged and replaced by the default instead of
      // being passed on.
      Logger.getLogger().warn(
          "Unrecognized value of report.setup.problems: " + sTrimmedValue);
      return REPORT_SETUP_PROBLEMS_DEFAULT;
    }
    return sTrimmedValue;
  }

  /**
   * Returns whether the test's details are presented in the report
   * 
   * @return
   */
  public boolean isTestCasesDetailsEnabled() {
    if (!_store.contains("report.testcases_details")) {
      return false;
    }

    return _store.getBoolean("report.testcases_details");
  }

  /**
   * Returns selected report format with variables resolved, or null if the preference isn't
   * present.
   * 
   * @return report format
   */
  public String getReportFormat() {
    if (!_store.contains("report.format")) {
      return null;
    }

    return resolveVariables(_store.getString("report.format"));
  }

  /**
   * Return extension of the custom report format defined by a XSL file
   * 
   * @return
   */
  public String getCustomXSLFileReportExtension() {
    if (!_store.contains("report.custom.extension")) {
      return null;
    }

    return _store.getString("report.custom.extension");
  }

  /**
   * Returns path to custom XSL file defining the report format.
   * 
   * @return
   */
  public String getCustomXSLFileName() {
    if (!_store.contains("report.custom.xsl.file")) {
      return null;
    }

    return _store.getString("report.custom.xsl.file");
  }

  /**
   * Returns true if only test suites are present in the results.
   * 
   * @return
   */
  public boolean isTestSuitesOnly() {
    if (!_store.contains("report.test_suites_only")) {
      return true;
    }

    return _store.getBoolean("report.test_suites_only");
  }

  /**
   * Returns true if only failed tests are present in the results.
   * 
   * @return
   */
  public boolean isFailedTestsOnly() {
    if (!_store.contains("report.failed_tests_only")) {
      return false;
    }

    return _store.getBoolean("report.failed_tests_only");
  }

  /**
   * Returns boolean value associated with <code>sKey</code>
   * 
   * @param sKey
   *          Key to get the boolean value from
   * 
   * @return boolean value stored for the key
   */
  public boolean getBoolean(String sKey) {
    return _store.getBoolean(sKey);
  }

  /**
   * Returns collection of accepted keys.
   * 
   * @return collection of accepted keys.
   */
  static public Collection<String> getAcceptedKeys() {
    // Old and new key names are both listed; since every mapping registered here maps a key to
    // itself, each key appears twice in the result.
    List<String> keys = new ArrayList<String>();
    keys.addAll(OLD_KEY_MAPPING.keySet());
    keys.addAll(OLD_KEY_MAPPING.values());
    return keys;
  }

  /**
   * Resolves variables
   * 
   * @param sExpression
   *          expression to resolve
   * 
   * @return resolved expression or <b>null</b> if <code>sExpression</code> is <b>null</b>
   */
  public String resolveVariables(String sExpression) {
    // Null passes through as null; without a resolver the expression is returned unchanged.
    if (sExpression == null) {
      return null;
    }

    if (_resolver != null) {
      return _resolver.performSubstitution(sExpression, _context);
    }

    return sExpression;
  }

  /**
   * Initializes preference store. After this methods, _store is ready to be used.
   */
  private void initStore(IParasoftServiceContext context, IVariablesResolver resolver) {
    // A storable context supplies its own store; otherwise a fresh empty store is used.
    if (context instanceof IStorableServiceContext) {
      _store = ((IStorableServiceContext) context).getStore();
    } else {
      _store = PPreferenceStore.getCleanInstance();
    }

    // Patching is skipped when no local settings exist, which keeps the store instance from the
    // context as is.
    Properties localSettings = context.getPreferences();
    if (!localSettings.isEmpty()) {
      // Patching may return a different store object, so the field is reassigned.
      _store = PreferenceStoreUtil.patchWithLocalSettings(_store, OLD_KEY_MAPPING, KEY_PATCHERS,
          localSettings,
          new HashMap<>(), UApplication.isCommandLineMode());
    }
    // Old keys are handled after patching so that keys coming from local settings are mapped too.
    PreferenceStoreUtil.handleOldKeys(_store, OLD_KEY_MAPPING);

    // resolve all keys
    if (resolver != null) {
      // Wrapping comes last so every later read, including patched values, goes through variable
      // resolution.
      _store = new VariableResolvingStoreWrapper(resolver, context, _store);
    }
  }

  private static void addSameKey(Map<String, String> mapping, String sKey) {
    mapping.put(sKey, sKey);
  }

  /**
   * keys to be used in configuration files.
   */
  public static final Map<String, String> OLD_KEY_MAPPING = Collections
      .synchronizedMap(new HashMap<String, String>());

  /**
   * Map of exported report preference keys.
   */
  public static final Map<String, String> EXPORT_MAPPING = Collections
      .synchronizedMap(new HashMap<String, String>());

  /**
   * Set of registered boolean keys.
   */
  public static final Set<String> BOOLEANS_SET =
      Collections.synchronizedSet(new HashSet<String>());

  /**
   * Default value for report.setup.problems preference.
   */
  public static final String REPORT_SETUP_PROBLEMS_DEFAULT = "bottom";

  private static final String PUBLISH_HISTORY_TO_DTP = "report.dtp.publish.history";
  private static final Set<IKeyPatcher> KEY_PATCHERS =
      Collections.synchronizedSet(new HashSet<IKeyPatcher>());

  static {
    addSameKey(OLD_KEY_MAPPING, "report.authors_details");
    addSameKey(OLD_KEY_MAPPING, "report.fixed.width");
    addSameKey(OLD_KEY_MAPPING, "report.mail.compact");
    addSameKey(OLD_KEY_MAPPING, "report.contexts_details");
    addSameKey(OLD_KEY_MAPPING, "report.custom.extension");
    addSameKey(OLD_KEY_MAPPING, "report.format");
    addSameKey(OLD_KEY_MAPPING, "report.custom.xsl.file");
    addSameKey(OLD_KEY_MAPPING, "report.suppressed_msgs");
    addSameKey(OLD_KEY_MAPPING, "report.developer_errors");
    addSameKey(OLD_KEY_MAPPING, "report.developer_reports");
    addSameKey(OLD_KEY_MAPPING, "report.test_params");
    addSameKey(OLD_KEY_MAPPING, "report.rules");
    addSameKey(OLD_KEY_MAPPING, "report.active_rules");
    addSameKey(OLD_KEY_MAPPING, "report.test_suites_only");
    addSameKey(OLD_KEY_MAPPING, "report.failed_tests_only");
    addSameKey(OLD_KEY_MAPPING, "report.associations");
    addSameKey(OLD_KEY_MAPPING, "report.setup.problems");
    addSameKey(OLD_KEY_MAPPING, "report.coverage.limit");
    addSameKey(OLD_KEY_MAPPING, "report.dtp.publish");
    addSameKey(OLD_KEY_MAPPING, "report.dtp.publish.history");
    addSameKey(OLD_KEY_MAPPING, "report.statistics");
    addSameKey(OLD_KEY_MAPPING, "report.graphs");
    addSameKey(OLD_KEY_MAPPING, "report.separate_vm");
    addSameKey(OLD_KEY_MAPPING, "report.separate_vm.xmx");
    addSameKey(OLD_KEY_MAPPING, "session.tag");

    // The graph start date is derived from two keys, the start date and the graph period.
    KEY_PATCHERS.add(new GraphStartDatePatcher("report.graph.start_date",
        "report.graph.period"));

    addSameKey(EXPORT_MAPPING, "report.authors_details");
    addSameKey(EXPORT_MAPPING, "report.contexts_details");
    addSameKey(EXPORT_MAPPING, "report.custom.extension");
    addSameKey(EXPORT_MAPPING, "report.format");
    addSameKey(EXPORT_MAPPING, "report.custom.xsl.file");
    addSameKey(EXPORT_MAPPING, "report.suppressed_msgs");
    addSameKey(EXPORT_MAPPING, "report.developer_errors");
    addSameKey(EXPORT_MAPPING, "report.developer_reports");
    addSameKey(EXPORT_MAPPING, "report.test_params");
    addSameKey(EXPORT_MAPPING, "session.tag");
    addSameKey(EXPORT_MAPPING, "report.rules");
    addSameKey(EXPORT_MAPPING, "report.active_rules");
    addSameKey(EXPORT_MAPPING, "report.test_suites_only");
    addSameKey(EXPORT_MAPPING, "report.failed_tests_only");
    addSameKey(EXPORT_MAPPING, "report.associations");
    addSameKey(EXPORT_MAPPING, "report.setup.problems");
    addSameKey(EXPORT_MAPPING, "report.coverage.limit");

    // Only report.associations is registered as a boolean here, although other keys are read as
    // booleans.
    BOOLEANS_SET.add("report.associations");
  }
}
