/*
 * Defines configuration key names and fixed tokens as compile-time string constants, with no state
 * or methods. Most keys are built by joining words with DOT, and many come in pairs: a bare suffix
 * such as DATA ("data") and a _PROPERTY key that puts JTEST in front, giving "jtest.data". Some
 * keys have no "jtest." prefix, so a constant's name alone does not show whether its key carries
 * the prefix. Every value is a constant expression, so Java copies it into each class that reads
 * it, and changing one means recompiling those classes.
 */
package com.ellelia.jtest.common.basic.constants;

public interface IConfigurationConsts {

  // the control tool name Jtest
  public static final String JTEST_TOOL_NAME = "Jtest";

  // the tool name used for controller/tool interaction
  public static final String JTEST = "jtest";
  /**
   * Alias of JTEST, so both are "jtest"; JTEST is the first segment of every key built from it,
   * and changing it renames all of those keys at once.
   */
  public static final String JTEST_CONTROLLER_ID = JTEST;

  public static final String PROPERTIES = "properties";
  public static final String DOT = ".";
  /**
   * Char form of DOT for APIs that take a char, such as String.indexOf(int) or
   * String.replace(char, char).
   */
  public static final char DOT_CHAR = '.';
  public static final String RESOURCE = "resource";
  /**
   * Evaluates to "jtest.resource".
   */
  public static final String RESOURCE_PROPERTY = JTEST + DOT + RESOURCE;

  public static final String CONFIG = "config";
  public static final String CONFIGURATION = "configuration";
  public static final String CONFIGURATION_PROPERTY = JTEST + DOT + CONFIGURATION;
  public static final String DATA = "data";
  public static final String DATA_PROPERTY = JTEST + DOT + DATA;
  /**
   * Extends DATA_PROPERTY rather than JTEST, giving "jtest.data.additional".
   */
  public static final String DATA_ADDITIONAL_PROPERTY = DATA_PROPERTY + DOT + "additional";

  /**
   * DATA_UPDATE is the bare "data.update", while DATA_UPDATE_PROPERTY below is
   * "jtest.data.update".
   */
  public static final String DATA_UPDATE = DATA + DOT + "update";
  public static final String DATA_UPDATE_PROPERTY = DATA_PROPERTY + DOT + "update";

  /**
   * Deprecated along with LOCALSETTINGS_PROPERTY ("jtest.localsettings"); code that uses either
   * compiles with a deprecation warning.
   */
  @Deprecated
  public static final String LOCALSETTINGS = "localsettings";
  @Deprecated
  public static final String LOCALSETTINGS_PROPERTY = JTEST + DOT + LOCALSETTINGS;

  public static final String SETTINGS = "settings";
  public static final String SETTINGS_PROPERTY = JTEST + DOT + SETTINGS;
  public static final String PROPERTY = "property";
  /**
   * Evaluates to "jtest.settings.property".
   */
  public static final String SETTINGS_PROPERTY_PROPERTY = SETTINGS_PROPERTY + DOT + PROPERTY;
  
  public static final String REPORT = "report";
  /**
   * REPORT_PROPERTY and PUBLISH_PROPERTY start from REPORT, not JTEST, so they are
   * "report.location" and "report.dtp.publish".
   */
  public static final String REPORT_PROPERTY = REPORT + DOT + "location";
  public static final String PUBLISH = "publish";
  public static final String PUBLISH_PROPERTY = REPORT + DOT + "dtp" + DOT + PUBLISH;
  public static final String HOME = "home";
  public static final String INSTALLDIR = "installdir";
  /**
   * The value "preanalysis" is the text that appears in PREANALYSIS_INCLUDE, PREANALYSIS_EXCLUDE
   * and their _PROPERTY forms.
   */
  public static final String PREANALISYS = "preanalysis";
  public static final String HOME_PROPERTY = JTEST + DOT + HOME;
  public static final String INSTALLDIR_PROPERTY = JTEST + DOT + INSTALLDIR;
  /**
   * Puts the tool name last instead of first: "settings.rules.file.jtest".
   */
  public static final String SETTINGS_RULES_PROPERTY = SETTINGS + DOT + "rules" + DOT + "file" + DOT + JTEST;
  public static final String WORKSPACE = "workspace";
  /**
   * Evaluates to "jtest.workspace.dir".
   */
  public static final String WORKSPACE_DIR_PROPERTY = JTEST + DOT + WORKSPACE + DOT + "dir";
  /**
   * Has no prefix: "runtime.command_line".
   */
  public static final String RUNTIME_CMDLINE_PROPERTY = "runtime" + DOT + "command_line";

  /**
   * Written as one literal instead of being built from JTEST and DOT, so it does not follow a
   * change to JTEST.
   */
  public static final String LAUNCHER_TIME_BEGIN = "jtest.launcher.time.begin";

  /**
   * Each bare word in this group pairs with a _PROPERTY key of the form "jtest.<word>"; for
   * example, FAIL gives "jtest.fail".
   */
  public static final String LISTCONFIGS = "listconfigs";
  public static final String LISTCONFIGS_PROPERTY = JTEST + DOT + LISTCONFIGS;
  public static final String SHOWSETTINGS = "showsettings";
  public static final String SHOWSETTINGS_PROPERTY = JTEST + DOT + SHOWSETTINGS;
  public static final String FAIL = "fail";
  public static final String FAIL_PROPERTY = JTEST + DOT + FAIL;
  public static final String MONITOR = "monitor";
  public static final String MONITOR_PROPERTY = JTEST + DOT + MONITOR;
  public static final String SHOWDETAILS = "showdetails";
  public static final String SHOWDETAILS_PROPERTY = JTEST + DOT + SHOWDETAILS;
  public static final String ENCODEPASS = "encodepass";
  public static final String ENCODEPASS_PROPERTY = JTEST + DOT + ENCODEPASS;

  public static final String INCLUDE = "include";
  /**
   * Bare "preanalysis.include"; PREANALYSIS_INCLUDE_PROPERTY below is "jtest.preanalysis.include",
   * a different key from INCLUDE_PROPERTY ("jtest.include").
   */
  public static final String PREANALYSIS_INCLUDE = PREANALISYS + DOT + INCLUDE;
  public static final String INCLUDE_PROPERTY = JTEST + DOT + INCLUDE;
  public static final String PREANALYSIS_INCLUDE_PROPERTY = JTEST + DOT + PREANALYSIS_INCLUDE;

  public static final String EXCLUDE = "exclude";
  /**
   * Same pattern as include: "preanalysis.exclude" and "jtest.preanalysis.exclude", separate from
   * "jtest.exclude".
   */
  public static final String PREANALYSIS_EXCLUDE = PREANALISYS + DOT + EXCLUDE;
  public static final String EXCLUDE_PROPERTY = JTEST + DOT + EXCLUDE;
  public static final String PREANALYSIS_EXCLUDE_PROPERTY = JTEST + DOT + PREANALYSIS_EXCLUDE;
  public static final String AUTOCONFIG = "autoconfig";
  public static final String AUTOCONFIG_PROPERTY = JTEST + DOT + AUTOCONFIG;
  public static final String MACHINEID = "machineid";
  public static final String MACHINEID_PROPERTY = JTEST + DOT + MACHINEID;
  public static final String STATICCOVERAGE = "staticcoverage";
  public static final String STATICCOVERAGE_PROPERTY = JTEST + DOT + STATICCOVERAGE;
  public static final String RUNTIMECOVERAGE = "runtimecoverage";
  public static final String RUNTIMECOVERAGE_PROPERTY = JTEST + DOT + RUNTIMECOVERAGE;

  /** The location of a single project that is being tested */
  public static final String PROJECT_LOCATION = "project.location";
  /** The location of a single project that is being tested */
  public static final String PROJECT_JSONPATH = "project.jsonpath";

  /** The location of a single project that is being tested */
  public static final String PROJECT_LOCATION_PROPERTY = JTEST + DOT + PROJECT_LOCATION;
  /** The location of a single project that is being tested */
  public static final String PROJECT_JSONPATH_PROPERTY = JTEST + DOT + PROJECT_JSONPATH;
  /**
   * The name of an DTP project to use for project configuration / enforce app release step
   */
  public static final String PROJECT_NAME = "project.name";
  /**
   * The name of an DTP project to use for project configuration / enforce app release step
   */
  public static final String PROJECT_NAME_PROPERTY = JTEST + DOT + PROJECT_NAME;
  /**
   * The PROJECT_ keys share the "project." segment; for example, PROJECT_ENCODING_PROPERTY is
   * "jtest.project.encoding".
   */
  public static final String PROJECT_ENCODING = "project.encoding";
  public static final String PROJECT_ENCODING_PROPERTY = JTEST + DOT + PROJECT_ENCODING;
  public static final String PROJECT_SOURCEPATH = "project.sourcepath";
  public static final String PROJECT_RESOURCEPATH = "project.resourcepath";
  public static final String PROJECT_SOURCEPATH_PROPERTY = JTEST + DOT + PROJECT_SOURCEPATH;
  public static final String PROJECT_RESOURCEPATH_PROPERTY = JTEST + DOT + PROJECT_RESOURCEPATH;
  public static final String PROJECT_SOURCELEVEL = "project.sourcelevel";
  public static final String PROJECT_SOURCELEVEL_PROPERTY = JTEST + DOT + PROJECT_SOURCELEVEL;
  public static final String PROJECT_CLASSPATH = "project.classpath";
  public static final String PROJECT_CLASSPATH_PROPERTY = JTEST + DOT + PROJECT_CLASSPATH;
  /**
   * Appends ".jars" and ".dir" to "project.classpath", giving "project.classpath.jars.dir", and
   * with the prefix below, "jtest.project.classpath.jars.dir".
   */
  public static final String PROJECT_CLASSPATH_JARS_DIR = PROJECT_CLASSPATH + ".jars" + DOT + "dir";
  public static final String PROJECT_CLASSPATH_JARS_DIR_PROPERTY = JTEST + DOT + PROJECT_CLASSPATH_JARS_DIR;
  public static final String JAVAHOME = "javahome";
  /**
   * Evaluates to "project.javahome".
   */
  public static final String PROJECT_JAVAHOME = "project" + DOT + JAVAHOME;
  public static final String PROJECT_JAVAHOME_PROPERTY = JTEST + DOT + PROJECT_JAVAHOME;
  public static final String PROJECT_JUNIT_OUTCOMES = "project.junit.outcomes";
  public static final String PROJECT_JUNIT_OUTCOMES_PROPERTY = JTEST + DOT + PROJECT_JUNIT_OUTCOMES;
  public static final String PROJECT_COMPILATION_CLASSES = "project.compilation.classes";
  public static final String PROJECT_COMPILATION_CLASSES_PROPERTY = JTEST + DOT + PROJECT_COMPILATION_CLASSES;

  /**
   * Keeps the camel case of "ignoreTestSources"; String.equals compares case-sensitively, so
   * "jtest.ignoretestsources" would be a different key.
   */
  public static final String IGNORETESTSOURCES = "ignoreTestSources";
  public static final String IGNORETESTSOURCES_PROPERTY = JTEST + DOT + IGNORETESTSOURCES;
  public static final String COVERAGE_TESTID_ENABLED = "coverage.testid.enabled";
  public static final String COVERAGE_TESTID_ENABLED_PROPERTY = JTEST + DOT + COVERAGE_TESTID_ENABLED;
  /**
   * Neither of these names ends in _PROPERTY, but both hold full keys: "jtest.context.serialize"
   * and "jtest.context.serializepath".
   */
  public static final String SERIALIZE_CONTEXT_TREE_TO_FILE = JTEST + DOT + "context.serialize";
  public static final String LOCATION_SERIALIZED_CONTEXT_TREE = JTEST + DOT + "context.serializepath";

  /**
   * Full key "jtest.context.maven.dir"; SHOWRESULTS is likewise the full key "jtest.showresults".
   */
  public static final String MAVEN_INSTALATION_DIR = JTEST + DOT + "context.maven.dir";
  public static final String SHOWRESULTS = JTEST + DOT + "showresults";

  /**
   * The rule wizard directory keys have no "jtest." prefix and use underscores inside a segment,
   * as in "rules.provider_rulewizard_user.dir".
   */
  public static final String RULEWIZARD_BUILTIN_DIRECTORY_PROPERTY = "rules.provider_rulewizard_builtin.directory";
  public static final String RULEWIZARD_USER_DIR_PROPERTY = "rules.provider_rulewizard_user.dir";
  public static final String RULEWIZARD_TEAM_DIR_PROPERTY = "rules.provider_rulewizard_team.dir";
  public static final String RULEWIZARD_DTP_DIR_PROPERTY = "rules.provider_rulewizard_dtp.dir";

  /**
   * From here JTEST is joined to literals that start with a dot, which gives the same text as
   * using DOT; for example, "jtest.database.dir".
   */
  public static final String DICTIONARIES_DIR_PROPERTY = JTEST + ".rulewizard.dictionaries.dir";
  public static final String DATABASE_DIR_PROPERTY = JTEST + ".database.dir";
  public static final String DATABASE_URL_SUFFIX_PROPERTY = JTEST + ".database.url.suffix";
  public static final String DATABASE_STORE_THREADS_PROPERTY = JTEST + ".database.store.threads";
  public static final String DATABASE_RECREATE_PROPERTY = JTEST + ".database.recreate";
  public static final String PREANALYZE_PACK_LIMIT = JTEST + ".preanalyze.simultaneous.processing.limit";
  public static final String PREANALYZE_POOL_LIMIT = JTEST + ".preanalyze.simultaneous.processing.pool";

  /**
   * Has no prefix, unlike the techsupport keys that follow, which all start with
   * "jtest.techsupport.include.".
   */
  public static final String TECHSUPPORT_ENABLED_PROPERTY = "techsupport.enabled";
  public static final String TECHSUPPORT_INCLUDE_TEST_OUTCOMES_PROPERTY = JTEST + ".techsupport.include.testoutcomes";
  public static final String TECHSUPPORT_INCLUDE_REPORT_XML_PROPERTY = JTEST + ".techsupport.include.report";
  /**
   * Declared final static rather than static final; the order of modifiers makes no difference.
   */
  public final static String TECHSUPPORT_INCLUDE_COVERAGE_XML_PROPERTY = JTEST + ".techsupport.include.coverage";
  public static final String TECHSUPPORT_INCLUDE_METRICS_XML_PROPERTY = JTEST + ".techsupport.include.metrics";
  public static final String TECHSUPPORT_INCLUDE_MLDATA_XML_PROPERTY = JTEST + ".techsupport.include.mldata";
  public static final String TECHSUPPORT_INCLUDE_CONFIGURATION_PROPERTY = JTEST + ".techsupport.include.configuration";
  public static final String TECHSUPPORT_INCLUDE_DATABASE_PROPERTY = JTEST + ".techsupport.include.database";
  public static final String TECHSUPPORT_INCLUDE_COVERAGE_DATA = JTEST + ".techsupport.include.coverage.data";

  /**
   * Each of these four holds a {0} slot; filling it with a string s gives, for the comment key,
   * "suppression" + s + ".comment".
   */
  public static final String SUPPRESSION_PATTERN_FILE_EXT_PROPERTY_KEY = "suppression{0}.file.ext";
  public static final String SUPPRESSION_PATTERN_COMMENT_PROPERTY_KEY = "suppression{0}.comment";
  public static final String SUPPRESSION_PATTERN_COMMENT_SUFFIX_PROPERTY_KEY = "suppression{0}.comment.suffix";
  public static final String SUPPRESSION_PATTERN_BLOCK_ONLY_PROPERTY_KEY = "suppression{0}.block.only";
  
  /**
   * "metrics.enabled" has no prefix, while the AI keys below write out "jtest." as part of their
   * literals and so do not follow a change to JTEST.
   */
  public static final String METRICS_ANALYSER_ENABLED = "metrics.enabled";
  @Deprecated
  public final static String SCOPE_AUTHOR_PROPERTY = "scope.author";
  public static final String AI_ENABLED = "jtest.ai.quickfix.postproc.enabled";
  public static final String AI_POSTPROC_OUTPUT = "jtest.ai.quickfix.postproc.report.path";
  public static final String AI_TEST_PROMPT_REPEAT = "jtest.ai.test.prompt.repeat";
  public static final String AI_TEST_PROMPT_TEMP = "jtest.ai.test.prompt.temp";

  /**
   * Evaluates to "jtest.unittest.report.assumption.as.incomplete".
   */
  public static final String UT_REPORT_ASSUMPTION_AS_INCOMPLETE = JTEST + DOT + "unittest.report.assumption.as.incomplete";
  public static final String UT_XML_RESULTS_PROCESSING_ENABLED = JTEST + DOT + "unittest.xml.results.processing.enabled";

  /**
   * A literal "," inside a value is encoded as "&separator;" so it is not read as a separator. "&"
   * is encoded as "&amp;" so an existing "&separator;" in the text survives the round trip; when
   * encoding, replace "&" first and the separator second, and when decoding, do the reverse.
   */
  public static final String ARG_VALUES_SEPARATOR = ",";
  /**
   * Example: encoding "a,b" finds no "&" and then turns "," into the separator token, giving
   * "a&separator;b". Encoding "x&separator;y" first gives "x&amp;separator;y"; when decoding, no
   * "&separator;" matches, because that "&" is followed by "amp;", and then turning "&amp;" back
   * into "&" restores "x&separator;y".
   */
  public static final String ARG_VALUES_ENCODED_SEPARATOR = "&separator;";
  public static final String ARG_VALUES_AMP = "&";
  public static final String ARG_VALUES_ENCODED_AMP = "&amp;";
  /**
   * Written as a literal outside the JTEST-built keys.
   */
  public static final String PARASOFT_CONTROLLER_RELEASE_LICENSE = "parasoft.controller.license.release";

  /**
   * Evaluates to "jtest.launcher.ide"; the two input filter keys below are "jtest.input.filter"
   * and "jtest.input.filter.files".
   */
  public static final String LAUNCHER_IDE_PROPERTY = JTEST + DOT + "launcher" + DOT + "ide";
  public static final String JTEST_INPUT_FILTER = JTEST + DOT + "input.filter";
  public static final String JTEST_INPUT_FILTER_FILES = JTEST + DOT + "input.filter.files";

  public static final String SYSTEM_PROPERTY = "systemproperty";
  /**
   * Evaluates to "jtest.systemproperty".
   */
  public static final String SYSTEM_PROPERTY_PROPERTY = JTEST + DOT + SYSTEM_PROPERTY;

  /**
   * Evaluates to "jtest.engine.version.check.disabled".
   */
  public static final String DISABLE_ENGINE_VERSION_CHECK = JTEST + DOT + "engine.version.check.disabled";

  //unit test
  public static final String ENABLE_EXECUTOR_PARALLEL_PROCESSING = JTEST + DOT + "unit.executor.parallel.processing.enable";

  public static final String EMPTY                       = "";
  public static final String PATTERN_CHAR                = "?";
  public static final String PATTERN_FILE                = "*";               // file
  public static final String PATTERN_PATH                = "**";              // file or dir
  /**
   * The path separator is "/" in both String and char form, whatever java.io.File.separator is on
   * the running platform (it is "\" on Windows).
   */
  public static final String PATTERN_PATH_SEPARATOR      = "/";
  public static final char   PATTERN_PATH_SEPARATOR_CHAR = '/';
  public static final String PATTERN_PATH_PREFIX         = "path:";
  /**
   * Alias of PATTERN_PATH, so its value is "**".
   */
  public static final String PATTERN_ALL                 = PATTERN_PATH;      // file or dir

  /**
   * The name of the folder containing external rule descriptions.
   */
  public static final String EXTERNAL_FOLDER_NAME = "EXT";

  /**
   * The global analysis is verbose logged (feedback will be printed during the execution)
   */
  public static final String GLOBAL_ANALYZER_ENABLED = JTEST + DOT + "global.verbose.logger";

  /**
   * The rule provider keys have the form "rules.provider_<name>.<kind>" with no "jtest." prefix.
   */
  public static final String RULES_PROVIDER_FLOWANALYSIS_EXTERNAL_DATA        = "rules.provider_flowanalysis_external.data";
  public static final String RULES_PROVIDER_DUPCODE_DATA                         = "rules.provider_dupcode.data";
  public static final String RULES_PROVIDER_FLOWANALYSIS_BUILTIN_DATA    = "rules.provider_flowanalysis_builtin.data";
  public static final String RULES_PROVIDER_JAVA_BUILTIN_DEPRECATED        = "rules.provider_java_builtin.deprecated";
  public static final String RULES_PROVIDER_XML_DATA = "rules.provider_xml.data";
  /**
   * Holds the same text as RULEWIZARD_BUILTIN_DIRECTORY_PROPERTY, so the two constants are equal
   * strings.
   */
  public static final String RULES_PROVIDER_RULEWIZARD_BUILTIN_DIRECTORY = "rules.provider_rulewizard_builtin.directory";
  public static final String RULES_PROVIDER_RULEWIZARD_BUILTIN_DATA = "rules.provider_rulewizard_builtin.data";
  public static final String RULES_PROVIDER_PROP_DATA = "rules.provider_prop.data";
  public static final String RULES_PROVIDER_METRIC_DATA = "rules.provider_metric.data";
  public static final String RULES_PROVIDER_JAVA_BUILTIN_DATA = "rules.provider_java_builtin.data";

  /**
   * Evaluates to "jtest.unittest.verbose.logger".
   */
  public static final String JUNIT_RESULT_READER_ENABLED = JTEST + DOT + "unittest.verbose.logger";

  /**
   * Evaluates to "jtest.parser.bom"; DEFAULT_BOM, REMOVE_BOM and RECOGNIZE_BOM, which follow, are
   * single words with no dots.
   */
  public static final String PARSER_BOM_PROPERTY= JTEST + DOT + "parser.bom";

  public static final String DEFAULT_BOM= "default";

  public static final String REMOVE_BOM= "remove";

  public static final String RECOGNIZE_BOM= "recognize";
  /**
   * After the prefix these two keys are camel case: "jtest.enableAttributableResultsReporter" and
   * "jtest.disableParallelExecutionDetection".
   */
  public static final String ENABLE_ATTRIBUTABLE_RESULTS_REPORTER = JTEST + DOT +"enableAttributableResultsReporter";
  public static final String DISABLE_DETECTION_OF_PARALLEL_TESTS_EXECUTION = JTEST + DOT +"disableParallelExecutionDetection";
  public static final String JVMARGS = "jvmArgs";
  /**
   * Evaluates to "jtest.jvmArgs"; JVMARG below is the two-character text "-J", not a dotted key.
   */
  public static final String JVMARGS_PROPERTY = JTEST + DOT + JVMARGS;
  public static final String JVMARG = "-J";
}
