package com.ellelia.xtest.reports;

/**
 * A list of common reporting constants.
 */
public interface IReportsConstants {

  /** 
   * Request parameter that specifies the report type.
   */
  public final static String REPORT_TYPE_PARAM_NAME = "report_type";
  
  /** Default encoding for XML reports. */
  public final static String UTF_ENCODING = "UTF-8";

  /**
   * Specifies whether the violations are going to be streamed to the report disc
   * instead of keeping them in memory.
   */
  boolean STAX_VIOLATIONS_DUMP = true;

  /**
   * Kept only for compatibility; do not use in new code.
   */
  @Deprecated
  String TCM_REPORT = "tcm_report";
  
  /**
   * A key for the output directory 
   * to override default user-specified report output location
   */
  public final static String OUTPUT_DIR_PARAM_NAME = "output_dir";

  /**
   * A report name used to specify the report output location
   */
  public final static String REPORT_NAME = "report_name";

  /**
   * A key for the test parameters.
   */
  public final static String TEST_PARAMS_PARAM_NAME = "test_params";

  /**
   * A key for tool name used during report generation. (e.g. JTEST, DOTTEST, CPPTEST)
   */
  public final static String TOOL_NAME_PARAM = "tool_name";

  /**
   * A key for session tool identifier used during report generation.
   */
  public final static String SESSION_TOOL_ID_PARAM_NAME = "session_tool_identifier";

  /**
   * A key for name of controller, used for displaying controller data in reports.
   */
  public final static String SESSION_CONTROLLER_NAME_PARAM_NAME = "session_controller_name";  

  /**
   * A key for display name of controller, used for displaying controller data in reports.
   */
  public final static String SESSION_CONTROLLER_DISP_NAME_PARAM_NAME = "session_controller_disp_name";  

  /**
   * A key for version of controller, used for displaying controller data in reports.
   */
  public final static String SESSION_CONTROLLER_VERSION_PARAM_NAME = "session_controller_version";  

  /**
   * A key for information whether the session has any violations regardless of file filters, rules, goals or
   * suppressions.
   */
  public final static String SESSION_HAS_ANY_VIOLS_PARAM_NAME = "session_has_any_violations";  

  /**
   * A key for session behind report startup time.
   */
  public final static String SESSION_START_TIME_PARAM_NAME = "session_start_name";  

  /**
   * A key for session tag.
   */
  public final static String SESSION_TAG_PARAM_NAME = "session_tag";
  
  /**
   * A key for build ID that was associated with session.
   */
  public final static String BUILD_ID_PARAM_NAME = "build_id";

  /**
   * A key for session user name.
   */
  public final static String SESSION_USER_PARAM_NAME = "session_user";
  
  /**
   * A key for session source control branch.
   */
  public final static String SESSION_SCONTROL_BRANCH_PARAM_NAME = "session_scontrol_branch";  

  /**
   * A key for information where reference report to session goals is located.
   */
  public final static String SESSION_GOAL_REF_REPORT_LOCATION = "session_goal_ref_report";  

  /**
   * A key for session project module name.
   */
  public final static String SESSION_PROJECT_MODULE_PARAM_NAME = "session_project_module";

  /**
   * A key for session execution environment.
   */
  public final static String EXECUTION_ENV_PARAM_NAME = "exec_env";  

  /**
   * A key for flagging whether report should contain partial information.
   */
  public final static String PARTIAL_REPORT_PARAM_NAME = "partial_report";

  /**
   * A key for session authors count.
   */
  public final static String SESSION_AUTHORS_COUNT_PARAM_NAME = "session_authors_count";  

  /**
   * A key for session author name used by setting <b>session_author_#</b>, '#' should be zero based author name.
   */
  public final static String SESSION_AUTHOR_PARAM_NAME_PREFIX = "session_author_";
  
  /**
   * A key for session author id used by setting <b>session_author_id_#</b>, '#' should be zero based author id.
   */
  public final static String SESSION_AUTHOR_ID_PARAM_NAME_PREFIX = "session_author_id_";
  
  /** 
   * A key to configuration name which will be used to generate configuration URL to Edit and Analyze results location.
   */
  public final static String SESSION_CONFIG_NAME = "session_config_name";
  
  /** 
   * A key to direct configuration URL to Edit and Analyze results location.
   */
  public final static String SESSION_CONFIG_URL = "session_config_url";
  
  /**
   * Component id for standard XML reporter.
   */
  public final static String XML_REPORTER_ID = "xmlReporter";

  /**
   * Component id for standard transformer reporter. This reporter implements
   * generation of the transformed (e.g. HTML report) using XSLT.
   */
  public final static String TRANSFORMER_REPORTER_ID = "transformerReporter";

  /**
   * Component id for coverage report.
   */
  public final static String COVERAGE_REPORTER_ID = "CoverageReporter";
  
  /**
   * Component id for metric XML report.
   */
  public final static String METRICS_REPORTER_ID = "MetricsReporter";
  
  /**
   * Component id for sources reporter.
   */
  public final static String SOURCES_REPORTER_ID = "SourcesReporter";

  /**
   * A key name to determine if there is a need to generate time dependent (for single session work)
   * links to images.
   */
  public final static String IMAGES_DATE_SUFFIX_PARAM_NAME = "org_time";

  /**
   * An extension for HTML reports.
   */
  public final static String HTML_EXT = ".html";

  /**
   * A no dot HTML extension (i.e. 'html').
   */
  public final static String NO_DOT_HTML_EXT = "html";

  /**
   * A no dot HTM extension (i.e. 'htm').
   */
  public final static String NO_DOT_HTM_EXT = "htm";

  /**
   * An extension for XML reports.
   */
  public final static String XML_EXT = ".xml";

  /**
   * A no dot XML extension (i.e. 'xml').
   */
  public final static String NO_DOT_XML_EXT = "xml";

  /**
   * An extension for JPEG images.
   */
  public final static String JPEG_EXT = ".jpeg";

  /** The default report name */
  public final static String DEFAULT_REPORT_NAME = "report";

  /** The default XML report file name */
  public final static String DEFAULT_XML_REPORT_NAME = DEFAULT_REPORT_NAME + XML_EXT;

  /** The XML coverage report file name */
  public final static String XML_COVERAGE_REPORT_NAME = "coverage" + XML_EXT;

  /** The XML metrics report file name */
  public final static String XML_METRICS_REPORT_NAME = "metrics" + XML_EXT;

  /** The XML report — core data */
  public final static String XML_REPORT_CORE_NAME = "report_core.xml";

  /** The XML report — details data */
  public final static String XML_REPORT_DETAILS_NAME = "report_details.xml";
  
  /** The XML report — generation data */
  public final static String XML_REPORT_GENERATION_NAME = "report_generation_data.xml";  
  
  /** The XML report — session data */
  public final static String XML_REPORT_SESSION_NAME = "session_data.xml";  
  
  /** The Coding Standards violations XML report file name */
  public final static String XML_REPORT_CS_VIOLATIONS_NAME = "cs_violations.xml";
  
  /** The Coding Standards violations XML report file name prefix */
  public final static String XML_REPORT_CS_VIOLATIONS_NAME_PREFIX = "cs_violations_";

  /** The setup problems XML report file name */
  public final static String XML_REPORT_SETUP_PROBLEMS_NAME = "setup_problems.xml";
  
  /** The API coverage XML report file name */
  public final static String XML_REPORT_APICOVERAGE_NAME = "apicoverage.xml";
  
  /** The functional test details XML report file name */
  public final static String XML_REPORT_FUNC_TEST_DETAILS_NAME = "func_test_details.xml";
  
  /** The suppressions XML report file name */
  public final static String XML_REPORT_SUPPRESSIONS_NAME = "suppressions.xml";  
  
  /** The execution violations XML report file name */
  public final static String XML_REPORT_EXEC_VIOLATIONS_NAME = "exec_violations.xml";

  /** The execution violations XML report file name prefix */
  public final static String XML_REPORT_EXEC_VIOLATIONS_NAME_PREFIX = "exec_violations_";
  
  /** The Functional violations XML report file name */
  public final static String XML_REPORT_FUNC_VIOLATIONS_NAME = "func_violations.xml";
  
  /** The changed impacts XML report file name */
  public final static String XML_REPORT_CHANGE_IMPACTS_NAME = "change_impacts.xml";
  
  /** The Flow Analysis information XML report file name */
  public final static String XML_REPORT_FA_DETAILS_NAME = "fa_details.xml";

  /**
   * The prefix used in external report directory names.
   */
  public final static String EXT_REPORT_NAME_PREFIX = "ext_rep";

  /**
   * The prefix used in report names.
   */
  public final static String REPORT_NAME_PREFIX = "rep_";

  /**
   * The prefix used in coverage report directory names.
   */
  public final static String CVG_REPORT_DIR_NAME_PREFIX = "cvg_";

  /**
   * The date pattern used in coverage report directory names.
   */
  public final static String CVG_REPORT_DIR_NAME_POSTFIX_DATE_PATTERN = "MM-dd-yy_HH-mm-ss";
  
  /** 
   * The no suffix coverage report name 
   */
  public final static String NO_EXTENSION_COVERAGE_REPORT_NAME = "coverage_index"; 
  
  /**
   * A key for execution coverage detail output.
   */
  public final static String COVERAGE_DETAILS_PARAM_NAME = "exec_cvg_details";

  /**
   * A key for html generation style param.
   * If true report will be generated to be viewed with IDE, otherwise will be generated for
   * standalone usage. 
   */
  public final static String COVERAGE_HTML_PARAM_NAME = "cvg_html";

  /**
   * A key for generating reports in 9.x format. 
   */
  public final static String REPORT_FORMAT_9x_PARAM_NAME = "report_format_9x";

  /**
   * A key for generating executive coverage report.
   */
  public final static String REPORT_COVERAGE_PARAM_NAME = "coverage_report";

  /**
   *  A key for custom rules directory path.
   */
  public final static String RULES_DIR_PATH_PARAM_NAME = "rules_dir_path";

  /**
   * A key for generate graphs at report generation.
   */
  public final static String GENERATE_GRAPHS_PARAM_NAME = "generate_graphs";

  /**
   * A key for process quick fixes data at report generation.
   */
  public final static String PROCESS_QUICK_FIXES_PARAM_NAME = "process_quick_fixes";
  
  /**
   * A key for attachments project option when generating reports.
   */
  public final static String ATTACHMENTS_PARAM_NAME = "attachments";
  
  /**
   * A key for dev reports prefix property.
   */
  public final static String DEV_REPORTS_PREFIX_PARAM_NAME = "dev_reports_prefix";
  
  /**
   * The default report tag value used for naming patterns.
   */
  public final static String DEFAULT_REPORT_TAG_VALUE = "${scontrol_branch}-${exec_env}";

  /**
   * The default value used for deciding how many top entries (files, classes, etc.)
   * should be included into the detailed coverage report section.
   */
  public final static int DEFAULT_REPORT_COVERAGE_LIMIT = 40;

  /**
   * The default value used for deciding whether the report should contain suppressed messages.
   */
  public final static boolean DEFAULT_SUPPR_MSG_VALUE = false;

  /**
   * The default value used for deciding whether the report should contain authors profiling details.
   */
  public final static boolean DEFAULT_AUTHORS_DETAILS_VALUE = true;
  
  /**
   * The default value used for deciding whether the report should contain execution environment details.
   */
  public final static boolean DEFAULT_CONTEXTS_DETAILS_VALUE = true;
  
  /**
   * The default value used for deciding whether the report should contain detected error details.
   */
  public final static boolean DEFAULT_DEVELOPER_ERRORS_VALUE = true;
  
  /**
   * The default value used for deciding whether the report should contain test cases details.
   */
  public final static boolean DEFAULT_TEST_CASES_DETAILS_VALUE = false;
  
  /**
   * The default value used for deciding whether developer reports should be generated.
   */
  public final static boolean DEFAULT_DEVELOPER_REPORTS_VALUE = false;
  
  /**
   * The default value used for deciding whether the report should contain test-specific details.
   */
  public final static boolean DEFAULT_TEST_PARAMETERS_VALUE = true;
  
  /**
   * The default value used for deciding whether the report should be uploaded
   * to the server.
   */
  public final static boolean DEFAULT_UPLOAD_TO_TCM_VALUE = false;
  
  /**
   * The default value used for deciding whether the report should show active rules.
   */
  public final static boolean DEFAULT_SHOW_ACTIVE_RULES = true;
  
  /**
   * The default value used for determining the whether the report contains source control details.
   */
  public final static boolean DEFAULT_SOURCE_CONTROL_DETAILS = false;
  
  /**
   * The default value used for showing only test suites in the test case detail section of the report.
   */
  public final static boolean DEFAULT_TEST_SUITES_ONLY = true;
  
  /**
   * The default value used for deciding whether the report contains execution associations.
   */
  public final static boolean DEFAULT_REPORT_ASSOCIATIONS_VALUE = true;
  
  /**
   * The default value used for deciding whether the report contains failed tests only.
   */
  public final static boolean DEFAULT_FAILED_TESTS_ONLY = false;
  
  /**
   * The default value used for deciding whether report shoud be generated
   * (or only saved to temp directory)
   */
  public final static boolean DEFAULT_GENERATE_REPORT_VALUE = true;
  
  /**
   * The default value used for deciding whether
   * reporting shall be done in a separate JVM process
   */
  public final static boolean DEFAULT_REPORT_SEPARATE_VM = false;
  
  /** The results report file key */
  public final static String RESULTS_REPORT_FILE_KEY = "results.report.file.key";

  /** The results report options file key */
  public final static String RESULTS_REPORT_OPTIONS_FILE_KEY = "results.report.options.file.key";
  
  /** The results *use* report options key */
  public final static String RESULTS_USE_REPORT_OPTIONS_KEY = "results.use.report.options.key";

  /** The key used to determine if the temporary reports should be deleted on VM exit */
  public final static String RESULTS_DELETE_REPORT_ON_EXIT_KEY = "results.delete.report.on.exit.key";

  /** The generate results report key */
  public final static String RESULTS_GENERATE_REPORT_KEY = "results.generate.report.key";
  
  /** The upload results report key */
  public final static String RESULTS_UPLOAD_REPORT_TO_TCM_KEY = "results.upload.report.to.tcm.key";

  /**
   * The prefix for the keys to store publish custom data.
   */
  public final static String RESULTS_PUBLISH_CUSTOM_DATA_PREFIX= "results.upload.custom.";

  /** The keys to store report location checked for upload */
  public final static String RESULTS_UPLOAD_REPORT_TARGETS_CHECKED_KEY = "results.upload.report.targets.checked.key";

  /** The filter of report options files. */
  public final static String OPTIONS_FILE_EXTENSION = "*.properties";
  
  /** Standard report flag */
  public final static int STANDARD_REPORT_FLAG = 1;

  /** Coverage report with files details flag */
  public final static int COVERAGE_FILES_DETAILS_FLAG = 2;

  /**
   * Extension point id under which report transformers are registered.
   */
  public final static String EXTENSION_POINT_REPORT_TRANSFORMER = "reportTransformer";
  
  /**
   * Attribute names read from each report transformer declaration.
   */
  public final static String REPORT_TRANSFORMER_ELEMENT_NAME_ID       = "reportTransformerId";
  public final static String NAME_ATTR_NAME = "name";
  public final static String XSL_FILE_ATTR_NAME = "xsl_file";
  public final static String EXTENSIONS_ATTR_NAME = "extensions";   
  public final static String ID_ATTR_NAME = "id";
  /**
   * Attribute holding a reference to a cause location.
   */
  public final static String CAUSE_LOC_REF_ATTR = "causeLocRef";
  
  /** 
   * Number of sub task units of the main generation task.
   */
  public final static int GENERATION_TASK_SUB_MAIN = 35;

  /** 
   * Number of sub task units of the details generation task.
   */
  public final static int GENERATION_TASK_SUB_DETAILS = 15;
  
  /**
   * Total generation task SUB parts value.
   */
  public final static int GENERATION_TASK_TOTAL = GENERATION_TASK_SUB_MAIN + GENERATION_TASK_SUB_DETAILS;  
  
  /**
   * Property which specifies selected report format (html, pdf or text)
   */
  String FORMAT_MODE = "report_format_mode";

  /**
   * Property which specifies that report has to be generated in a PDF format
   */
  String FORMAT_MODE_PDF = "pdf";

  /**
   * Property which specifies that report has to be generated in a TXT format
   */
  String FORMAT_MODE_TEXT = "text";

  /**
   * Property specifys font family for PDF reports
   */
  String PDF_FONT_FAMILY = "fontfamily";
  
  /**
   * Property which specifies string length breaking threshold when generating violations in a PDF format.
   */
  String BREAKING_THRESHOLD = "breakingThreshold";
  
  /**
   * Property which specifies string portion length to break to when generating violations in a PDF format.
   */
  String BREAKING_SIZE = "breakingSize";
  
  /**
   * Property name for a width setting.
   */
  String WIDTH = "width";

  /**
   * Property which specifies whether comment authors are matched ignoring case.
   */
  public final static String AUTHORS_IGNORECASE = "authors_ignorecase";
  
  /**
   * The common elements of authoring info section.
   */
  public final static String AUTHORS_TAG = "Authors", AUTHOR_TAG = "Author", AUTHOR_ID_ATTR = "id", AUTHOR_NAME_ATTR = "name";
  
  /**
   * The class attribute name.
   */
  public final static String CLASS_ATTR_NAME = "class";
  
  /**
   * The ECL suffix used at IDE report name.
   */
  public final static String DEFAULT_IDE_REPORT_SUFFIX = "ecl";
  
  /** 
   * The Visual Studio suffix. 
   */
  public final static String VS_IDE_REPORT_SUFFIX = "vs";
  
  /** Return status of the separate report process -- success */
  public final static int SEPARATE_VM_SUCCEEDED = 0;
  
  /** Return status of the separate report process -- startup error */
  public final static int SEPARATE_VM_STARTUP_FAILED = 1;
  
  /** Return status of the separate report process -- exception thrown during report generation */
  public final static int SEPARATE_VM_EXECUTION_FAILED = 2;
  
  /** The current_session_build_id value */
  public final static String REPORT_BUILD_ID = "current_session_build_id";

  /** Key for the report plugin directories */
  public final static String REPORT_PLUGIN_DIRS_PROPERTY_KEY = "report.plugin_dirs";
  
  /**
   * Date format for due dates, such as 2024-03-15 written as year-month-day.
   */
  public final static String DUE_DATE_PATTERN = "yyyy-MM-dd";

  /**
   * Component id for ML Archive Reporter.
   */
  final static public String MLEARNING_REPORTER_ID = "MLearningReporter";
  
  /** The XML report — machine learning data */
  public final static String XML_MLEARNING_REPORT_NAME = "mldata.xml";

}
