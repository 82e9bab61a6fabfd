/*
 * Collects the names, ids, file names, defaults and codes shared by report generation, as
 * constants in one interface. Every field is implicitly public, static and final whatever
 * modifiers it is written with, and each one is visible to any class that implements the
 * interface. Several values are built from others, such as the XML report names from XML_EXT and
 * GENERATION_TASK_TOTAL from its two parts, so changing a base value changes the derived ones too.
 * All of them are compile-time constants, so their values are copied into the classes that use
 * them, and those classes must be recompiled after a change.
 */
package com.ellelia.xtest.reports;

/**
 * Constants used in reports.
 *
 */
public interface IReportsConstants {
  // General
  static final String REPORT_TYPE_PARAM_NAME = "report_type";
  static final String UTF_ENCODING = "UTF-8";

  /**
   * Because this is a compile-time constant true, code that tests it is compiled with the value
   * inlined, and flipping it only takes effect in classes that are recompiled.
   */
  static final boolean STAX_VIOLATIONS_DUMP = true;

  // Report types
  @Deprecated
  static final String TCM_REPORT = "tcm_report"; /* NOSONAR java:S1133 */

  //Common report's parameters
  static final String OUTPUT_DIR_PARAM_NAME = "output_dir";
  static final String REPORT_NAME = "report_name";
  static final String TEST_PARAMS_PARAM_NAME = "test_params"; //Parameter which specifies if test parameters should be added to the report (true/false)
  static final String TOOL_NAME_PARAM = "tool_name"; //e.g. soatest

  //Session information
  static final String SESSION_TOOL_ID_PARAM_NAME = "session_tool_identifier";
  static final String SESSION_CONTROLLER_NAME_PARAM_NAME = "session_controller_name";
  static final String SESSION_CONTROLLER_DISP_NAME_PARAM_NAME = "session_controller_disp_name";
  static final String SESSION_CONTROLLER_VERSION_PARAM_NAME = "session_controller_version";
  static final String SESSION_HAS_ANY_VIOLS_PARAM_NAME = "session_has_any_violations";
  static final String SESSION_START_TIME_PARAM_NAME = "session_start_name";
  static final String SESSION_TAG_PARAM_NAME = "session_tag";
  static final String BUILD_ID_PARAM_NAME = "build_id";
  static final String SESSION_USER_PARAM_NAME = "session_user";
  static final String SESSION_SCONTROL_BRANCH_PARAM_NAME = "session_scontrol_branch";
  static final String SESSION_PROJECT_MODULE_PARAM_NAME = "session_project_module";
  static final String EXECUTION_ENV_PARAM_NAME = "exec_env";
  static final String PARTIAL_REPORT_PARAM_NAME = "partial_report";
  static final String SESSION_AUTHORS_COUNT_PARAM_NAME = "session_authors_count";
  /**
   * "session_author_" is also the start of SESSION_AUTHOR_ID_PARAM_NAME_PREFIX, so a key such as
   * "session_author_id_2" passes a startsWith test against this shorter prefix as well.
   */
  static final String SESSION_AUTHOR_PARAM_NAME_PREFIX = "session_author_";
  static final String SESSION_AUTHOR_ID_PARAM_NAME_PREFIX = "session_author_id_";

  // Reporters
  static final String XML_REPORTER_ID = "xmlReporter";
  static final String TRANSFORMER_REPORTER_ID = "transformerReporter";
  static final String COVERAGE_REPORTER_ID = "CoverageReporter";
  static final String METRICS_REPORTER_ID = "MetricsReporter";
  static final String SOURCES_REPORTER_ID = "SourcesReporter";

  static final String IMAGES_DATE_SUFFIX_PARAM_NAME = "org_time"; //NOSONAR NOPMD java:S1820

  //Transformators' ids
  static final String TRANSFORMER_CUSTOM_ID = "custom";
  static final String TRANSFORMER_SATE_ID = "sate";
  static final String TRANSFORMER_XUNIT_ID = "xunit";
  static final String TRANSFORMER_CPPUNIT_ID = "cppunit";
  static final String TRANSFORMER_CSV_ID = "csv";
  static final String TRANSFORMER_NONE = "none";

  /**
   * Extensions come in a dotted form, which is appended straight onto a base name as in
   * DEFAULT_XML_REPORT_NAME, and an undotted form; "htm" exists only in the undotted form.
   */
  static final String HTML_EXT = ".html";
  static final String NO_DOT_HTML_EXT = "html";
  static final String NO_DOT_HTM_EXT = "htm";
  static final String XML_EXT = ".xml";
  static final String NO_DOT_XML_EXT = "xml";
  static final String JPEG_EXT = ".jpeg";

  //Default XML report name
  static final String DEFAULT_REPORT_NAME = "report"; //NOSONAR java:S1192
  /**
   * Evaluates to "report.xml"; the two names below likewise become "coverage.xml" and
   * "metrics.xml".
   */
  static final String DEFAULT_XML_REPORT_NAME = DEFAULT_REPORT_NAME + IReportsConstants.XML_EXT;
  static final String XML_COVERAGE_REPORT_NAME = "coverage" + IReportsConstants.XML_EXT;
  static final String XML_METRICS_REPORT_NAME = "metrics" + IReportsConstants.XML_EXT; //NOSONAR java:S1181

  //Default XMLs within report
  static final String XML_REPORT_CORE_NAME = "report_core.xml";
  static final String XML_REPORT_DETAILS_NAME = "report_details.xml";
  /**
   * This xml file contains elements which describe report transformation,
   * merge option and other options.
   */
  static final String XML_REPORT_GENERATION_NAME = "report_generation_data.xml";
  static final String XML_REPORT_SESSION_NAME = "session_data.xml";
  static final String XML_REPORT_CS_VIOLATIONS_NAME = "cs_violations.xml";
  /**
   * The prefix ends in an underscore, while XML_REPORT_CS_VIOLATIONS_NAME has a dot at that
   * position, so "cs_violations.xml" does not start with this prefix.
   */
  static final String XML_REPORT_CS_VIOLATIONS_NAME_PREFIX = "cs_violations_";
  static final String XML_REPORT_SETUP_PROBLEMS_NAME = "setup_problems.xml";
  static final String XML_REPORT_APICOVERAGE_NAME = "apicoverage.xml";
  static final String XML_REPORT_SUPPRESSIONS_NAME = "suppressions.xml";
  static final String XML_REPORT_EXEC_VIOLATIONS_NAME = "exec_violations.xml";
  /**
   * As with the coding standards pair, "exec_violations.xml" does not start with
   * "exec_violations_", because the character after "violations" differs.
   */
  static final String XML_REPORT_EXEC_VIOLATIONS_NAME_PREFIX = "exec_violations_";
  static final String XML_REPORT_FUNC_VIOLATIONS_NAME = "func_violations.xml";
  static final String XML_REPORT_CHANGE_IMPACTS_NAME = "change_impacts.xml";
  static final String XML_REPORT_FA_DETAILS_NAME = "fa_details.xml";

  static final String EXT_REPORT_NAME_PREFIX = "ext_rep";
  static final String REPORT_NAME_PREFIX = "rep_"; //NOSONAR java:S1192

  // Just for coverage
  static final String CVG_REPORT_DIR_NAME_PREFIX = "cvg_";
  /**
   * A date pattern in the letters used by java.text.SimpleDateFormat: upper-case MM is the month,
   * lower-case mm the minutes, and HH the hour from 0 to 23. The result holds only digits, hyphens
   * and an underscore, and is appended after CVG_REPORT_DIR_NAME_PREFIX.
   */
  static final String CVG_REPORT_DIR_NAME_POSTFIX_DATE_PATTERN = "MM-dd-yy_HH-mm-ss";
  static final String NO_EXTENSION_COVERAGE_REPORT_NAME = "coverage_index";

  //Coverage parameters
  static final String COVERAGE_DETAILS_PARAM_NAME = "exec_cvg_details";
  static final String COVERAGE_HTML_PARAM_NAME = "cvg_html";

  //9x report format
  static final String REPORT_FORMAT_9x_PARAM_NAME = "report_format_9x";

  //Coverage report
  static final String REPORT_COVERAGE_PARAM_NAME = "coverage_report";

  //Rules dir path
  static final String RULES_DIR_PATH_PARAM_NAME = "rules_dir_path";

  //Create graphs
  static final String GENERATE_GRAPHS_PARAM_NAME = "generate_graphs";

  //Quick fixes and attachments
  static final String PROCESS_QUICK_FIXES_PARAM_NAME = "process_quick_fixes";
  static final String ATTACHMENTS_PARAM_NAME = "attachments";

  //Developer reports
  static final String DEV_REPORTS_PREFIX_PARAM_NAME = "dev_reports_prefix";
  // Other default values

  static final String DEFAULT_REPORT_TAG_VALUE = "${scontrol_branch}" + "-" + "${" + EXECUTION_ENV_PARAM_NAME + "}";
  static final int DEFAULT_REPORT_COVERAGE_LIMIT = 40;
  static final boolean DEFAULT_SUPPR_MSG_VALUE = false;
  static final boolean DEFAULT_AUTHORS_DETAILS_VALUE = true;
  static final boolean DEFAULT_CONTEXTS_DETAILS_VALUE = true;
  static final boolean DEFAULT_DEVELOPER_ERRORS_VALUE = true;
  static final boolean DEFAULT_TEST_CASES_DETAILS_VALUE = false;
  static final boolean DEFAULT_DEVELOPER_REPORTS_VALUE = false;
  static final boolean DEFAULT_TEST_PARAMETERS_VALUE = true;
  static final boolean DEFAULT_UPLOAD_TO_TCM_VALUE = false;
  static final boolean DEFAULT_SHOW_ACTIVE_RULES = true;
  static final boolean DEFAULT_SOURCE_CONTROL_DETAILS = false;
  static final boolean DEFAULT_TEST_SUITES_ONLY = true;
  static final boolean DEFAULT_REPORT_ASSOCIATIONS_VALUE = true;
  static final boolean DEFAULT_FAILED_TESTS_ONLY = false;
  static final boolean DEFAULT_GENERATE_REPORT_VALUE = true;
  static final boolean DEFAULT_REPORT_SEPARATE_VM = false;

  // Private properties reporter
  static final String RESULTS_REPORT_FILE_KEY = "results.report.file.key";
  static final String RESULTS_REPORT_OPTIONS_FILE_KEY = "results.report.options.file.key";
  static final String RESULTS_USE_REPORT_OPTIONS_KEY = "results.use.report.options.key";
  static final String RESULTS_DELETE_REPORT_ON_EXIT_KEY = "results.delete.report.on.exit.key";
  static final String RESULTS_GENERATE_REPORT_KEY = "results.generate.report.key";
  static final String RESULTS_UPLOAD_REPORT_TO_TCM_KEY = "results.upload.report.to.tcm.key";
  /**
   * Unlike the other results.* keys, which end in ".key", this one ends in a dot and is a prefix
   * for building full keys.
   */
  static final String RESULTS_PUBLISH_CUSTOM_DATA_PREFIX = "results.upload.custom.";
  static final String RESULTS_UPLOAD_REPORT_TARGETS_CHECKED_KEY = "results.upload.report.targets.checked.key";

  /**
   * This holds a wildcard pattern with a leading asterisk, not a bare extension like HTML_EXT or
   * XML_EXT.
   */
  static final String OPTIONS_FILE_EXTENSION = "*.properties";

  /**
   * The two flags are the separate bit values 1 and 2, so OR-ing them gives 3 with both bits set,
   * and a bitwise AND with either one tests that flag alone.
   */
  static final int STANDARD_REPORT_FLAG = 1;
  static final int COVERAGE_FILES_DETAILS_FLAG = 2;

  //Extension point
  static final String EXTENSION_POINT_REPORT_TRANSFORMER = "reportTransformer";
  static final String REPORT_TRANSFORMER_ELEMENT_NAME_ID = "reportTransformerId";

  //Extension point's attributes
  static final String NAME_ATTR_NAME = "name";
  static final String XSL_FILE_ATTR_NAME = "xsl_file";
  static final String EXTENSIONS_ATTR_NAME = "extensions";

  /**
   * Has the same value "id" as AUTHOR_ID_ATTR, so the two constants compare equal as strings.
   */
  static final String ID_ATTR_NAME = "id";

  static final String CAUSE_LOC_REF_ATTR = "causeLocRef";

  //Generation notification constants
  public static final int GENERATION_TASK_SUB_MAIN = 35;
  public static final int GENERATION_TASK_SUB_DETAILS = 15;
  /**
   * The total is 35 + 15 = 50, so the main and details parts together make up the whole generation
   * task.
   */
  public static final int GENERATION_TASK_TOTAL = GENERATION_TASK_SUB_MAIN + GENERATION_TASK_SUB_DETAILS;

  //Pdf report
  public static final String FORMAT_MODE = "report_format_mode";
  public static final String FORMAT_MODE_PDF = "pdf";
  public static final String FORMAT_MODE_TEXT = "text";

  public static final String PDF_FONT_FAMILY = "fontfamily";

  public static final String BREAKING_THRESHOLD = "breakingThreshold";

  public static final String BREAKING_SIZE = "breakingSize"; //NOSONAR

  public static final String WIDTH = "width";

  public static final String AUTHORS_IGNORECASE = "authors_ignorecase";

  //Authors tag
  public static final String AUTHORS_TAG = "Authors"; //NOSONAR java:S1192
  /**
   * Differs from AUTHORS_TAG only by the trailing "s", so a case-sensitive comparison is needed to
   * tell the two element names apart.
   */
  public static final String AUTHOR_TAG = "Author";
  public static final String AUTHOR_ID_ATTR = "id";
  public static final String AUTHOR_NAME_ATTR = "name";
  public static final String CLASS_ATTR_NAME = "class";

  // Post Upload constants
  public static final String DEFAULT_IDE_REPORT_SUFFIX = "ecl";
  public static final String VS_IDE_REPORT_SUFFIX = "vs";

  /**
   * Zero means success, and each nonzero code marks a different failure: 1 for a failed startup
   * and 2 for a failed execution.
   */
  public static final int SEPARATE_VM_SUCCEEDED = 0;
  public static final int SEPARATE_VM_STARTUP_FAILED = 1;
  public static final int SEPARATE_VM_EXECUTION_FAILED = 2;

  /**
   * Its key "current_session_build_id" is distinct from BUILD_ID_PARAM_NAME ("build_id"), so the
   * two build id values are stored under different keys.
   */
  public static final String REPORT_BUILD_ID = "current_session_build_id"; //NOSONAR java:S1820
  /**
   * Property to get paths to plugin directories that contain plugins used to create a report.
   */
  public static final String REPORT_PLUGIN_DIRS_PROPERTY_KEY = "report.plugin_dirs"; //NOSONAR java:S1820

  /**
   * The format of due dates.
   */
  public static final String DUE_DATE_PATTERN = "yyyy-MM-dd";

  // ML
  static final String MLEARNING_REPORTER_ID = "MLearningReporter";
  /**
   * Evaluates to "mldata.xml", built from XML_EXT like the other XML report names.
   */
  public static final String XML_MLEARNING_REPORT_NAME = "mldata" + IReportsConstants.XML_EXT;

}
