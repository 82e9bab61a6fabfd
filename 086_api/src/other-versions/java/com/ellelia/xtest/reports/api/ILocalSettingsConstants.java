package com.ellelia.xtest.reports.api;

/**
 * Defined constants in scope XTEST_LOCAL.
 * Optional and advanced reporting settings.
 */
public interface ILocalSettingsConstants {

  /** Property with the session tag (see test session) */
  String SESSION_TAG = "session.tag";
  
  /** Property with the build ID (typically CI build number) */
  String BUILD_ID = "build.id";

  /**
   * Property key for the execution environment; like every constant here it is a key string, not
   * the value itself.
   */
  String EXECUTION_ENVIRONMENT = "exec.env";
  
  /** Flag to set report generation in non-failing mode. */
  String PARTIAL_REPORT = "report.partial";

  /** Suppressed violations list. */
  String SUPPRESSED_MESSAGES = "report.suppressed_msgs";

  /** Developer configuration: excluded/included path and EH enablement, rules' attributes. */
  String DEVELOPER_ERRORS = "report.developer_errors";

  /** Parameters for Unit tests reported. */
  String TEST_PARAMETERS = "report.test_params";

  /** Developer reports. */
  String DEVELOPER_REPORTS = "report.developer_reports";

  /** Active rules. */
  String ACTIVE_RULES = "report.active_rules";

  /** Creates rules documentation for every rule present in the report. */
  String RULES_DOCS_DIR = "report.rules";

  /** Authors details. */
  String AUTHORS_DETAILS = "report.authors_details";

  /** Contexts details. */
  String CONTEXTS_DETAILS = "report.contexts_details";

  /** Test cases details. */
  String TESTCASES_DETAILS = "report.testcases_details";

  /** Statistics to report. */
  String STATISTICS = "report.statistics";

  /** Directory where the generated report should be saved. */
  String REPORT_LOCATION = "report.location";

  /** File name for generated report (single report only) */
  String REPORT_FILE_NAME = "report.file.name";

  /** The type of report to be generated (supported formats: HTML, TXT, SARIF, PDF, JUnit, XML (custom) with custom XSLT) */
  String REPORT_FORMAT = "report.format";
  /** Special value of report type meaning no report (only Data Bank will be available) */
  String REPORT_FORMAT_NONE = "none";

  /** Custom XSLT fragment to transform source data into report format */
  String CUSTOM_FORMATTER_XSL_FILE = "report.custom.xsl.file";

  /** Custom output file extension */
  String CUSTOM_FORMATTER_FILE_EXT = "report.custom.extension";

  /** Directory under <installDir>/xsl with stylesheets to be included in the master stylesheet. */
  String XSL_INCLUDE_DIR_BUILTIN = "report.xsl.dir.builtin";

  /** List of directories with stylesheets to be included in the master stylesheet (semicolon separated). */
  String XSL_INCLUDE_DIR_USER = "report.xsl.dir.user";

  /** Separator used in list of directories. */
  String XSL_INCLUDE_DIR_LIST_SEPARATOR = ";";

  /** Flag to publish generated report to Report Center (Data Trend Portal). */
  String PUBLISH_REPORT_TO_DTP = "report.dtp.publish";

  /** Flag to publish sources to Report Center (Data Trend Portal). */
  String PUBLISH_SOURCES_TO_DTP = "report.dtp.publish.src";

  /**
   * Reporter to use.
   *  <br/><i>(Values</i>:
   *  <br/>0: &#160; - - &#160;use default reporter
   *  <br/>1: &#160; - - &#160;use Center
   *  <br/>2: &#160; - - &#160;do not report
   */
  String TRANSFORMER_REPORTER = "report.transformer.reporter";

  /*
   * Violations/stats model generator.
   */

  /** Indicates if report should be generated in separate VM. */
  String REPORT_SEPARATE_VM = "report.separate_vm";

  /** The data bank file to used to generating report. */
  String REPORT_SEPARATE_VM_LAUNCH_FILE = "report.separate_vm.launch.file";

  /** The max heap size of the data bank file used to generate report. */
  String REPORT_SEPARATE_VM_XMX = "report.separate_vm.xmx";


  /*
   * Generator reporter settings
   */

  String REPORT_SOURCECONTROL = "report.scontrol";
  /**
   * Keys from here to the archive key carry no doc comment; their meaning is defined wherever the
   * settings are read.
   */
  String REPORT_METADATA = "report.metadata";
  String REPORT_GRAPHS = "report.graphs";
  /**
   * Graph period and start date are sibling keys under "report.graph."; note the singular "graph",
   * unlike the "report.graphs" key above.
   */
  String GRAPH_PERIOD = "report.graph.period";
  String GRAPH_START_DATE = "report.graph.start_date";
  String REPORT_SETUP_PROBLEMS = "report.setup.problems";
  /**
   * Setup problem keys share the "report.setup.problems" stem; the bare stem is itself a separate
   * key, so prefix matching on it also catches these limits.
   */
  String REPORT_SETUP_PROBLEMS_CATEGORY_LIMIT = "report.setup.problems.category_limit";
  String REPORT_SETUP_PROBLEMS_DISPLAY_LIMIT = "report.setup.problems.display_limit";
  String REPORT_SETUP_PROBLEMS_CONSOLE = "report.setup.problems.console";
  String REPORT_COVERAGE_IMAGES = "report.coverage.images";
  String REPORT_COVERAGE_LIMIT = "report.coverage.limit";

  /**
   * Coverage keys below share the "report.coverage." prefix with the image and limit keys above,
   * so prefix-based lookups will match all of them.
   */
  String REPORT_COVERAGE_VERSION = "report.coverage.version";
  String REPORT_COVERAGE_LINE_HASHES = "report.coverage.line.hashes";
  String REPORT_COVERAGE_RUNTIME_DATA = "report.coverage.runtime.data";

  /**
   * Unlike the other keys, this one does not start with "report.", so any filter on that prefix
   * will skip it.
   */
  String ISSUE_TRACKING_TAGS = "issue.tracking.tags";
  String REPORT_ASSOCIATIONS = "report.associations";
  /**
   * Prefix rather than a full key: a complete key is formed by appending a suffix after the
   * trailing dot.
   */
  String REPORT_ASSOC_URL_PREFIX = "report.assoc.url.";
  /**
   * The identifier spelling differs from its key; callers must use this name as it stands, and the
   * key string is what gets matched.
   */
  String MEPORT_METRICS_ATTRIBUTES = "report.metrics.attributes";
  String REPORT_MLEARNING_ATTRIBUTES = "report.mlearning.attributes";
  String REPORT_ARCHIVE = "report.archive";

  /** Boolean flag to set failed tests filter. */
  String FAILED_TESTS_ONLY = "report.failed_tests_only";

  /** Boolean flag to set test suites only filter. */
  String TEST_SUITES_ONLY = "report.test_suites_only";

  /** Optional name of a custom test report parameter to be used when generating XML reports. */
  String XML_CUSTOM_PARAM_PREFIX = "report.xml.param";

  /** Optional key attribute of a custom test report parameter to be used when generating XML reports. */
  String XML_CUSTOM_PARAM_KEY = "key";

  /** Optional value of a custom test report parameter to be used when generating XML reports. */
  String XML_CUSTOM_PARAM_VALUE = "value";
}
