/*
 * Reads report options for a run from a preference store that the constructor builds once through
 * initStore. The store is taken from a storable service context, or is a clean instance otherwise.
 * It is then patched with the context's local-settings properties using OLD_KEY_MAPPING and
 * KEY_PATCHERS, has its old keys migrated, and is wrapped with the variables resolver when one is
 * given. The getters read single keys from that store; most return a fixed default when the key is
 * absent, and a few pass the value through resolveVariables. Static maps list the keys that are
 * accepted on import and written on export.
 */
package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariableResolvingStoreWrapper;
import com.ellelia.xtest.configuration.rules.doc.DocLocationUtils;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.reports.internal.Messages;
import com.ellelia.xtest.reports.preferences.GraphStartDatePatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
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
 * Provides access to report settings through a service context (which is intended to be a
 * scontrol run service context) and a variable resolver (which is intended to spawn the scontrol
 * run parameters and be able to resolve report expressions).
 *
 */
public class ReportSettings {

  /**
   * Set only by initStore, which may replace it twice: first with a patched store, then with a
   * resolving wrapper.
   */
  private IParasoftPreferenceStore _store = null;
  private IParasoftServiceContext _context = null;
  /**
   * May be null; resolveVariables then returns expressions unchanged.
   */
  private IVariablesResolver _resolver = null;

  /** Default rules definition */
  public static final String DEF_RULES = "none";

  /**
   * Creates report settings with the given context and variables resolver.
   *
   * @param context
   *          A scontrol run service context.
   * @param resolver
   *          A variables resolver that is able to resolve report expressions.
   */
  public ReportSettings( IParasoftServiceContext context, IVariablesResolver resolver ) {
    // initStore works from the parameters rather than the fields, so it can run before _resolver
    // and _context are assigned.
    initStore( context, resolver );

    // resolver can be null. It must be provided if report expressions are used.

    _resolver = resolver;
    _context = context;

  }

  public IParasoftPreferenceStore getStore() {
    return _store;
  }

  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * An absent key means false here; only a stored value is read as a boolean.
   */
  public boolean isSuppresedMsgsEnabled() {
    if( !_store.contains( "report.suppressed_msgs" ) ) {
      return false;
    }
    return _store.getBoolean( "report.suppressed_msgs" );
  }

  /**
   * Same contains-then-read pattern as the other getters, with true as the default when the key is
   * absent.
   */
  public boolean isAuthorsDetailsEnabled() {
    if( !_store.contains( "report.authors_details" ) ) {
      return true;
    }
    return _store.getBoolean( "report.authors_details" );
  }

  public boolean isContextsDetailsEnabled() {
    if( !_store.contains( "report.contexts_details" ) ) {
      return true;
    }
    return _store.getBoolean( "report.contexts_details" );
  }

  /**
   * Null when unset; the stored string is returned raw, without variable resolution.
   */
  public String getReportFixedWidth() {
    if( !_store.contains( "report.fixed.width" ) ) {
      return null;
    }
    return _store.getString( "report.fixed.width" );
  }

  /**
   * Defaults to 40 when unset; a stored value is read as an int.
   */
  public int getReportCoverageLimit() {
    if( !_store.contains( "report.coverage.limit" ) ) {
      return 40;
    }
    return _store.getInt( "report.coverage.limit" );
  }

  /**
   * Empty string when unset; a stored value goes through resolveVariables, so a "${...}"
   * expression expands only when a resolver was given.
   */
  public String getSendLinksOnly() {
    if( !_store.contains( "report.mail.compact" ) ) {
      return ""; //$NON-NLS-1$
    }
    return resolveVariables( _store.getString( "report.mail.compact" ) );
  }

  public boolean isDevErrorsEnabled() {
    if( !_store.contains( "report.developer_errors" ) ) {
      return true;
    }
    return _store.getBoolean( "report.developer_errors" );
  }

  public boolean isAssociationsEnabled() {
    if( !_store.contains( "report.associations" ) ) {
      return true;
    }
    return _store.getBoolean( "report.associations" );
  }

  public boolean isDevReportsEnabled() {
    if( !_store.contains( "report.developer_reports" ) ) {
      return false;
    }
    return _store.getBoolean( "report.developer_reports" );
  }

  /**
   * Check if string is equal to true. If string is empty then return false.
   */
  public static boolean isDevReportsEnabled( String sValue ) {
    // Blank input gives false; otherwise only a case-insensitive "true" gives true, so "yes" or
    // "1" give false.
    if( UString.isEmptyTrimmed( sValue ) ) {
      return false;
    }
    return Boolean.parseBoolean( sValue );
  }

  /**
   * No contains check here, so an absent key yields whatever the store's getBoolean returns for a
   * missing key.
   */
  public boolean isStatisticsEnabled() {
    return _store.getBoolean( "report.statistics" );
  }

  public boolean isGraphsEnabled() {
    return _store.getBoolean( "report.graphs" );
  }

  public String getGraphStartDate() {
    return _store.getString( "report.graph.start_date" );
  }

  public boolean isGenerateReports() {
    // In command-line mode reports are always generated, whatever the stored key says.
    if( UApplication.isCommandLineMode() ) {
      return true;
    }
    if( !_store.contains( "results.generate.report.key" ) ) {
      return true;
    }
    return _store.getBoolean( "results.generate.report.key" );
  }

  public boolean isPublishToShare() {
    return _store.getBoolean( "report.dtp.publish" );
  }

  private static final String PUBLISH_HISTORY_TO_DTP = "report.dtp.publish.history";

  public boolean isPublishHistoryToShare() {
    return _store.getBoolean( PUBLISH_HISTORY_TO_DTP );
  }

  public boolean isTestParams() {
    if( !_store.contains( "report.test_params" ) ) {
      return true;
    }
    return _store.getBoolean( "report.test_params" );
  }

  /**
   * If the key is absent, the tag is built from the branch and environment variables; without a
   * resolver that literal expression is returned.
   */
  public String getSessionTag() {
    if( !_store.contains( "session.tag" ) ) {
      return resolveVariables( "${scontrol_branch}-${exec_env}" ); //$NON-NLS-1$
    }
    String sTag = _store.getString( "session.tag" ); //$NON-NLS-1$
    // A whitespace-only tag such as "  " counts as blank and falls back to the same resolved
    // expression.
    if( sTag.trim().length() <= 0 ) {
      sTag = resolveVariables( "${scontrol_branch}-${exec_env}" ); //$NON-NLS-1$
    }
    return sTag;
  }

  /**
   * Reads the rules docs location, resolves it to a directory, and turns that directory into a
   * URL.
   */
  public String getRulesDocsUrl() {
    String sDocsLoc = _store.getString( "report.rules" );
    String targetDocsDir = prepareRulesDocsDir( sDocsLoc );
    return ReportsUtil.getRulesDirectoryUrl( targetDocsDir );
  }

  private String prepareRulesDocsDir( String sDocsLoc ) {
    // The console message is written before the empty check, so it appears even when no docs
    // location is set.
    printReportInfoOnConsole();
    // Null or empty input is returned unchanged and never converted to a URL.
    if( UString.isEmpty( sDocsLoc ) ) {
      return sDocsLoc;
    }

    // The location string is converted to a URL and then to a File root; both the root and the
    // original string go to DocLocationUtils.
    URL docUrl = UURL.toURL( sDocsLoc );
    File root = UURL.toFile( docUrl );
    return DocLocationUtils.resolveRulesDocsDir( root, sDocsLoc, _context );
  }

  private void printReportInfoOnConsole() {
    // Console output is skipped when the run is IDE-controlled.
    boolean bRunInIDE = IdeRuntimeUtil.isIdeControlled( _context );
    if( bRunInIDE ) {
      return;
    }
    ConsoleServiceUtil.getConsoleSafe( _context ).writeln( Messages.RES_PREPARE_REPORT_DATA, MessageSeverity.NORMAL );
  }

  public boolean isShowActiveRulesEnabled() {
    if( !_store.contains( "report.active_rules" ) ) {
      return true;
    }
    return _store.getBoolean( "report.active_rules" );
  }

  public static final String REPORT_SETUP_PROBLEMS_DEFAULT = "bottom";

  /**
   * Gets the placement of setup problems in the report: "bottom", "top" or "hidden".
   */
  public String getReportSetupProblems() {
    // An absent key gives the default placement "bottom".
    if( !_store.contains( "report.setup.problems" ) ) {
      return REPORT_SETUP_PROBLEMS_DEFAULT;
    }
    String sSetupProblems = _store.getString( "report.setup.problems" );
    // Trimming and lowercasing let variants match, for example " TOP " becomes "top".
    String sTrimmedValue = sSetupProblems.trim().toLowerCase();
    if( "bottom".equals( sTrimmedValue ) || "top".equals( sTrimmedValue ) || "hidden".equals( sTrimmedValue ) ) {
      return sTrimmedValue;
    }
    // Any other value, such as "left", is logged as a warning and replaced by the default.
    Logger.getLogger().warn( "Unrecognized value of report.setup.problems: " + sTrimmedValue );
    return REPORT_SETUP_PROBLEMS_DEFAULT;
  }

  public boolean isTestCasesDetailsEnabled() {
    if( !_store.contains( "report.testcases_details" ) ) {
      return false;
    }
    return _store.getBoolean( "report.testcases_details" );
  }

  /**
   * Unlike the custom extension and XSL file name below, the format value is passed through
   * variable resolution.
   */
  public String getReportFormat() {
    if( !_store.contains( "report.format" ) ) {
      return null;
    }
    return resolveVariables( _store.getString( "report.format" ) );
  }

  /**
   * Null when unset; returned raw, without resolution.
   */
  public String getCustomXSLFileReportExtension() {
    if( !_store.contains( "report.custom.extension" ) ) {
      return null;
    }

    return _store.getString( "report.custom.extension" );
  }

  public String getCustomXSLFileName() {
    if( !_store.contains( "report.custom.xsl.file" ) ) {
      return null;
    }
    return _store.getString( "report.custom.xsl.file" );
  }

  public boolean isTestSuitesOnly() {
    if( !_store.contains( "report.test_suites_only" ) ) {
      return true;
    }
    return _store.getBoolean( "report.test_suites_only" );
  }

  public boolean isFailedTestsOnly() {
    if( !_store.contains( "report.failed_tests_only" ) ) {
      return false;
    }
    return _store.getBoolean( "report.failed_tests_only" );
  }

  /**
   * Direct read with no contains check and no default.
   */
  public boolean getBoolean( String sKey ) {
    return _store.getBoolean( sKey );
  }

  /*
   * Legacy settings keys mapping
   */
  public static final Map<String, String> OLD_KEY_MAPPING = Collections.synchronizedMap( new HashMap<String, String>() );

  /** List of the custom key patchers. */
  private static final Set<IKeyPatcher> KEY_PATCHERS = Collections.synchronizedSet( new HashSet<IKeyPatcher>() );

  static {
    // Each key maps to itself, so both forms are the same; initStore passes this map to
    // patchWithLocalSettings and handleOldKeys.
    addSameKey( OLD_KEY_MAPPING, "report.authors_details" );
    addSameKey( OLD_KEY_MAPPING, "report.fixed.width" );
    addSameKey( OLD_KEY_MAPPING, "report.mail.compact" );
    addSameKey( OLD_KEY_MAPPING, "report.contexts_details" );
    addSameKey( OLD_KEY_MAPPING, "report.custom.extension" );
    addSameKey( OLD_KEY_MAPPING, "report.format" );
    addSameKey( OLD_KEY_MAPPING, "report.custom.xsl.file" );
    addSameKey( OLD_KEY_MAPPING, "report.suppressed_msgs" );
    addSameKey( OLD_KEY_MAPPING, "report.developer_errors" );
    addSameKey( OLD_KEY_MAPPING, "report.developer_reports" );
    addSameKey( OLD_KEY_MAPPING, "report.test_params" );
    addSameKey( OLD_KEY_MAPPING, "report.rules" );
    addSameKey( OLD_KEY_MAPPING, "report.active_rules" );
    addSameKey( OLD_KEY_MAPPING, "report.test_suites_only" );
    addSameKey( OLD_KEY_MAPPING, "report.failed_tests_only" );
    addSameKey( OLD_KEY_MAPPING, "report.associations" );
    addSameKey( OLD_KEY_MAPPING, "report.setup.problems" );
    addSameKey( OLD_KEY_MAPPING, "report.coverage.limit" );
    addSameKey( OLD_KEY_MAPPING, "report.dtp.publish" );
    addSameKey( OLD_KEY_MAPPING, "report.dtp.publish.history" );
    addSameKey( OLD_KEY_MAPPING, "report.statistics" );
    addSameKey( OLD_KEY_MAPPING, "report.graphs" );
    addSameKey( OLD_KEY_MAPPING, "report.separate_vm" );
    addSameKey( OLD_KEY_MAPPING, "report.separate_vm.xmx" );

    addSameKey( OLD_KEY_MAPPING, "session.tag" );

    // Patchers
    KEY_PATCHERS.add( new GraphStartDatePatcher( "report.graph.start_date", "report.graph.period" ) );
  }

  /**
   * Gets keys accepted in report settings.
   */
  public static Collection<String> getAcceptedKeys() {
    // Both keys and values are added to a List, so with 25 self-mapped entries the result holds 50
    // elements, each key appearing twice.
    List<String> keys = new ArrayList<String>();
    keys.addAll( OLD_KEY_MAPPING.keySet() );
    keys.addAll( OLD_KEY_MAPPING.values() );
    return keys;
  }

  /**
   * Null input gives null; with no resolver the expression comes back unchanged.
   */
  public String resolveVariables( String sExpression ) {
    if( sExpression == null ) {
      return null;
    }
    else if( _resolver != null ) {
      // Substitution is performed against the same context the settings were built from.
      return _resolver.performSubstitution( sExpression, _context );
    }

    return sExpression;
  }

  private void initStore( IParasoftServiceContext context, IVariablesResolver resolver ) {
    // A storable context supplies its own store; any other context gets a clean instance.
    if( context instanceof IStorableServiceContext ) {
      // For scontrol run context, a store has already been properly initialized
      // from the .localsettings file
      _store = ((IStorableServiceContext)context).getStore();
    }
    else {
      // Should not happen, but if so then report settings values
      // may be created for the local settings instead of the report project
      _store = PPreferenceStore.getCleanInstance();
    }

    // The patch step runs only when the context's preferences are non-empty; empty preferences
    // leave the store as chosen above.
    Properties localSettings = context.getPreferences();
    if( !localSettings.isEmpty() ) {
      // A fresh empty map is passed on each call, and the command-line flag is forwarded so
      // patching can depend on the run mode.
      _store = PreferenceStoreUtil.patchWithLocalSettings(
        _store,
        OLD_KEY_MAPPING,
        KEY_PATCHERS,
        localSettings,
        new HashMap<String, Object>(),
        UApplication.isCommandLineMode() );
    }
    // Old-key handling runs whether or not the patch above ran.
    PreferenceStoreUtil.handleOldKeys( _store, OLD_KEY_MAPPING );

    if( resolver != null ) {
      // Wrapping comes last, so the resolver sits over the fully patched and migrated store.
      _store = new VariableResolvingStoreWrapper( resolver, context, _store );
    }
  }

  /**
   * Puts the key as both key and value.
   */
  private static void addSameKey( Map<String, String> mapping, String sKey ) {
    mapping.put( sKey, sKey );
  }

  /** Boolean value for '.properties' */
  public static final Set<String> BOOLEANS_SET = Collections.synchronizedSet( new HashSet<String>() );
  static {
    // Boolean values
    BOOLEANS_SET.add( "report.associations" );
  }

  /**
   * Month/day/two-digit-year pattern string.
   */
  public static final String START_DATA_FORMAT = "MM/dd/yy";

  /**
   * A subset of OLD_KEY_MAPPING with 17 entries; it leaves out, among others, fixed width, mail
   * compact, DTP publishing, statistics, graphs and the separate-VM keys.
   */
  public static final Map<String, String> EXPORT_MAPPING = Collections.synchronizedMap( new HashMap<String, String>() );
  static {
    addSameKey( EXPORT_MAPPING, "report.authors_details" );
    addSameKey( EXPORT_MAPPING, "report.contexts_details" );
    addSameKey( EXPORT_MAPPING, "report.custom.extension" );
    addSameKey( EXPORT_MAPPING, "report.format" );
    addSameKey( EXPORT_MAPPING, "report.custom.xsl.file" );
    addSameKey( EXPORT_MAPPING, "report.suppressed_msgs" );
    addSameKey( EXPORT_MAPPING, "report.developer_errors" );
    addSameKey( EXPORT_MAPPING, "report.developer_reports" );
    addSameKey( EXPORT_MAPPING, "report.test_params" );
    addSameKey( EXPORT_MAPPING, "session.tag" );
    addSameKey( EXPORT_MAPPING, "report.rules" );
    addSameKey( EXPORT_MAPPING, "report.active_rules" );
    addSameKey( EXPORT_MAPPING, "report.test_suites_only" );
    addSameKey( EXPORT_MAPPING, "report.failed_tests_only" );
    addSameKey( EXPORT_MAPPING, "report.associations" );
    addSameKey( EXPORT_MAPPING, "report.setup.problems" );
    addSameKey( EXPORT_MAPPING, "report.coverage.limit" );
  }

}
