/*
 * Holds the string keys for settings kept in local scope, and no methods; most keys sit under a
 * dotted "report." namespace, and related options share a longer prefix, as the separate-VM,
 * setup-problem and coverage groups do. Each value is the key text itself, so code that reads a
 * setting matches on the string: renaming a constant changes nothing stored, but editing a value
 * changes which setting is found.
 */
package com.ellelia.xtest.reports.api;

/**
 * Constants for setting in local scope, grouped in some manner
 */
public interface ILocalSettingsConstants
{
  /////////////////////////////////////////////////////////////////////////
  /////                                                               /////
  /////  General local settings                                       /////
  /////                                                               /////
  /////////////////////////////////////////////////////////////////////////

  public static final String SESSION_TAG = "session.tag"; //$NON-NLS-1$
  
  /**
   * This key and "exec.env" below stand outside the "report." namespace, as do "session.tag" above
   * and "issue.tracking.tags" further down.
   */
  public static final String BUILD_ID = "build.id"; //$NON-NLS-1$

  public static final String EXECUTION_ENVIRONMENT = "exec.env"; //$NON-NLS-1$

  public static final String PARTIAL_REPORT = "report.partial"; //$NON-NLS-1$
      
  public static final String SUPPRESSED_MESSAGES = "report.suppressed_msgs"; //$NON-NLS-1$
  
  public static final String DEVELOPER_ERRORS = "report.developer_errors"; //$NON-NLS-1$
  
  public static final String TEST_PARAMETERS = "report.test_params"; //$NON-NLS-1$

  public static final String DEVELOPER_REPORTS = "report.developer_reports"; //$NON-NLS-1$
  
  public static final String ACTIVE_RULES = "report.active_rules"; //$NON-NLS-1$
  
  /**
   * Lookups go by the key text "report.rules", which has no docs or dir part.
   */
  public static final String RULES_DOCS_DIR = "report.rules"; //$NON-NLS-1$

  public static final String AUTHORS_DETAILS = "report.authors_details"; //$NON-NLS-1$
  
  public static final String CONTEXTS_DETAILS = "report.contexts_details"; //$NON-NLS-1$

  public static final String TESTCASES_DETAILS = "report.testcases_details"; //$NON-NLS-1$
  
  public static final String STATISTICS = "report.statistics"; //$NON-NLS-1$
  
  public static final String REPORT_LOCATION = "report.location"; //$NON-NLS-1$

  public static final String REPORT_FORMAT = "report.format"; //$NON-NLS-1$

  /**
   * This key and the extension key below share the "report.custom." prefix.
   */
  public static final String CUSTOM_FORMATTER_XSL_FILE = "report.custom.xsl.file"; //$NON-NLS-1$

  public static final String CUSTOM_FORMATTER_FILE_EXT = "report.custom.extension"; //$NON-NLS-1$

  /**
   * The source key is this key's text plus ".src", so a prefix test on "report.dtp.publish"
   * matches both keys.
   */
  public static final String PUBLISH_REPORT_TO_DTP = "report.dtp.publish"; //$NON-NLS-1$

  public static final String PUBLISH_SOURCES_TO_DTP = "report.dtp.publish.src"; //$NON-NLS-1$
  
  public static final String TRANSFORMER_REPORTER = "report.transformer.reporter"; //$NON-NLS-1$

  /**
   * Parent of the two keys that follow, which add ".launch.file" and ".xmx" under the same
   * "report.separate_vm" text.
   */
  public static final String REPORT_SEPARATE_VM = "report.separate_vm"; //$NON-NLS-1$

  public static final String REPORT_SEPARATE_VM_LAUNCH_FILE = "report.separate_vm.launch.file"; //$NON-NLS-1$
  
  public static final String REPORT_SEPARATE_VM_XMX = "report.separate_vm.xmx"; //$NON-NLS-1$
  
  public static final String REPORT_SOURCECONTROL = "report.scontrol"; //$NON-NLS-1$

  public static final String REPORT_METADATA = "report.metadata"; //$NON-NLS-1$
  
  public static final String REPORT_GRAPHS = "report.graphs"; //$NON-NLS-1$
  
  /**
   * Both graph keys use the singular "report.graph." prefix, while the switch above uses
   * "report.graphs", so a prefix match on one misses the other.
   */
  public static final String GRAPH_PERIOD = "report.graph.period"; //$NON-NLS-1$
  
  public static final String GRAPH_START_DATE = "report.graph.start_date"; //$NON-NLS-1$
  
  /**
   * Parent of the category_limit, display_limit and console keys below, all under
   * "report.setup.problems.".
   */
  public static final String REPORT_SETUP_PROBLEMS = "report.setup.problems"; //$NON-NLS-1$
  
  public static final String REPORT_SETUP_PROBLEMS_CATEGORY_LIMIT = "report.setup.problems.category_limit"; //$NON-NLS-1$

  public static final String REPORT_SETUP_PROBLEMS_DISPLAY_LIMIT = "report.setup.problems.display_limit"; //$NON-NLS-1$
  
  public static final String REPORT_SETUP_PROBLEMS_CONSOLE = "report.setup.problems.console"; //$NON-NLS-1$

  /**
   * The four coverage keys share "report.coverage."; the line-hashes key nests one level deeper.
   */
  public static final String REPORT_COVERAGE_IMAGES = "report.coverage.images"; //$NON-NLS-1$
  
  public static final String REPORT_COVERAGE_LIMIT = "report.coverage.limit"; //$NON-NLS-1$

  public static final String REPORT_COVERAGE_VERSION = "report.coverage.version"; //$NON-NLS-1$

  public static final String REPORT_COVERAGE_LINE_HASHES = "report.coverage.line.hashes"; //$NON-NLS-1$
  
  public static final String ISSUE_TRACKING_TAGS = "issue.tracking.tags"; //$NON-NLS-1$

  public static final String REPORT_ASSOCIATIONS = "report.associations"; //$NON-NLS-1$

  /**
   * Unlike every other key here, this value ends in a period, so it is only the leading part of a
   * key and needs a suffix appended before use.
   */
  public static final String REPORT_ASSOC_URL_PREFIX = "report.assoc.url."; //$NON-NLS-1$
  
  public static final String MEPORT_METRICS_ATTRIBUTES = "report.metrics.attributes"; //$NON-NLS-1$

  public static final String REPORT_MLEARNING_ATTRIBUTES = "report.mlearning.attributes"; //$NON-NLS-1$

  public static final String REPORT_ARCHIVE = "report.archive"; //$NON-NLS-1$

  /**
   * Creates reports only with failed test cases.
   */
  public static final String FAILED_TESTS_ONLY = "report.failed_tests_only"; //$NON-NLS-1$
  /**
   * Creates reports only with testsuites.
   */
  public static final String TEST_SUITES_ONLY = "report.test_suites_only"; //$NON-NLS-1$
}
