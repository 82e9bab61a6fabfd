/*
 * Declares shared constants, mostly CppOption values that each pair a dash-style flag pattern with
 * a dotted key pattern, plus plain strings for a lock file name, Unicode kind codes, a tag and an
 * error-format template. Interface fields are implicitly public static final, so each CppOption is
 * built once when the interface is initialized and the same instance is shared by every class that
 * reads or implements it. No state changes after that.
 */
package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.cpp.util.options.CppOption;

@SuppressWarnings("javadoc")
public interface IStaticAnalyzerConsts {

  /**
   * Options here follow one scheme: a single-dash flag pairs with a cpptestcc.-prefixed key, and a
   * double-dash flag pairs with a codewizard.-prefixed key. In both forms {0} marks where the
   * value goes.
   */
  CppOption OPT_COMPILER_CFG_FILE = new CppOption("-compiler-cfg-file={0}", "cpptestcc.compilerCfgFile {0}");
  CppOption OPT_REPORT_SUPPRESSED_VIOLATIONS = new CppOption("--report-suppressed-violations={0}",
                                                             "codewizard.reportSuppressedViolations {0}");
  /**
   * This option and the next share one flag and one key and differ only in the + or - sign before
   * {0}. The same +/- pairing repeats for the starting-point and ignore-violations options below.
   */
  CppOption OPT_SUPPRESS_FILE = new CppOption("--suppress-file=+{0}", "codewizard.suppressFile +{0}");
  CppOption OPT_UNSUPPRESS_FILE = new CppOption("--suppress-file=-{0}", "codewizard.suppressFile -{0}");
  CppOption OPT_IGNORE_FILE_AS_STARTING_POINT = new CppOption("--ignore-files-as-starting-point=+{0}",
                                                              "codewizard.ignoreFilesAsStartingPoint +{0}");
  CppOption OPT_DO_NOT_IGNORE_FILE_AS_STARTING_POINT = new CppOption("--ignore-files-as-starting-point=-{0}",
                                                                     "codewizard.ignoreFilesAsStartingPoint -{0}");
  CppOption OPT_IGNORE_VIOLATIONS_FROM_FILE = new CppOption("--ignore-violations-from-file=+{0}",
                                                            "codewizard.ignoreViolationsFromFile +{0}");
  CppOption OPT_DO_NOT_IGNORE_VIOLATIONS_FROM_FILE = new CppOption("--ignore-violations-from-file=-{0}",
                                                                   "codewizard.ignoreViolationsFromFile -{0}");

  CppOption OPT_LTM = new CppOption("--ltm={0}", "codewizard.ltm {0}");

  CppOption OPT_WORKSPACE = new CppOption("-workspace {0}", "cpptestcc.workspace {0}");

  CppOption OPT_RULE_FILE = new CppOption("--rule-file={0}", "codewizard.ruleFile {0}");

  CppOption OPT_REMOVE_ALL_RULE_FILES = new CppOption("--remove-all-rule-files", "codewizard.removeAllRuleFiles {0}");

  CppOption OPT_ERROR_FORMAT = new CppOption("--error-format={0}", "codewizard.errorFormat {0}");

  /**
   * Takes two values, {0} and {1}, separated by a space in both the flag and the key form.
   */
  CppOption OPT_RULE_ID_ALIAS = new CppOption("--rule-id-alias={0} {1}", "codewizard.ruleIdAlias {0} {1}");

  CppOption OPT_REMOVE_TEMP_RESULTS_DIR = new CppOption("-remove-temp-results-dir={0}", "cpptestcc.removeTempResultsDir {0}");

  CppOption OPT_CWC_HEADER_SEQUENCE_FILE = new CppOption("--header-sequence-file={0}", "codewizard.headerSequenceFile {0}");

  CppOption OPT_CWC_PPRO_DATA_FILE = new CppOption("--ppro-data-file={0}", "codewizard.pproDataFile {0}");

  CppOption OPT_CWC_REPORT_FILE = new CppOption("--report-file={0}", "codewizard.reportFile {0}");

  CppOption OPT_CWC_REPORT_FILE_CUSTOM = new CppOption("--report-file-custom={0}", "codewizard.reportFileCustom {0}");

  CppOption OPT_CWC_SETUP_PROBLEMS_OUTPUT = new CppOption("--setup-problems-output={0}", "codewizard.setupProblemsOutput {0}");

  CppOption OPT_CWC_IGNORE_FILES_FOR_TEXT_ANALYSIS = new CppOption("--ignore-files-for-text-analysis={0}",
                                                                   "codewizard.ignoreFilesForTextAnalysis {0}");

  /**
   * The flag name differs from its key here, rules-analyzer-timeout against rulesAnalyzerTimeout,
   * so a search on one form will not find the other.
   */
  CppOption OPT_CWC_ANALYZER_TIMEOUT = new CppOption("--rules-analyzer-timeout={0}", "codewizard.rulesAnalyzerTimeout {0}");

  CppOption OPT_CWC_ANALYZER_PERFORMANCE_LOG = new CppOption("--performance-short-log={0}", "codewizard.performanceShortLog {0}");

  /**
   * run-ipro
   */
  CppOption OPT_RUN_IPRO = new CppOption("-run-ipro={0}", "cpptestcc.runIpro {0}");

  /**
   * output
   */
  CppOption OPT_IPRO_OUTPUT_FILE = new CppOption("--output-file={0}", "ipro.outputFile {0}");
  /**
   * The first pattern is empty, so this option has only the key form. That key puts an ipro:
   * prefix before the same edg.p_ignore_errors name that OPT_IGNORE_EDG_ERRORS uses without a
   * prefix.
   */
  CppOption OPT_IPRO_IGNORE_ERRORS = new CppOption("", "ipro:edg.p_ignore_errors {0}");

  CppOption OPT_IPRO_OPTION = new CppOption("-ipro-option={0}", "cpptestcc.iproOption {0}");

  /**
   * run-ppro
   */
  CppOption OPT_RUN_PPRO = new CppOption("-run-ppro={0}", "cpptestcc.runPpro {0}");

  /*
   * run-codewizard
   */
  CppOption OPT_RUN_CWC = new CppOption("-run-cwc={0}", "cpptestcc.runCwc {0}");

  /**
   * run-coverage-analysis
   */
  CppOption OPT_RUN_COVERAGE_ANALYSIS = new CppOption("-run-coverage-analysis={0}", "cpptestcc.runCoverageAnalysis {0}");

  /*
   * run-static-analysis
   */
  CppOption OPT_RUN_STATIC_ANALYSIS = new CppOption("-run-static-analysis={0}", "cpptestcc.runStaticAnalysis {0}");

  /**
   * Like the other -run-* switches above, this uses a single-dash flag with a cpptestcc. key.
   */
  CppOption OPT_RUN_ORIGINAL_COMMAND = new CppOption("-run-original-command={0}", "cpptestcc.runOriginalCommand {0}");

  // It will store the parsed settings of compiler command
  CppOption OPT_COMPILER_COMMAND_FILE = new CppOption("--cpptestcc.compilerCommandFile={0}", "cpptestcc.compilerCommandFile {0}");

  /**
   * This flag text is the same as OPT_IPRO_OUTPUT_FILE's, and the next option's flag is the same
   * as OPT_CWC_HEADER_SEQUENCE_FILE's. Only the key prefix tells these options apart, so matching
   * on the first pattern alone would not identify which option is meant.
   */
  CppOption OPT_PPRO_OUTPUT_FILE = new CppOption("--output-file={0}", "ppro.outputFile {0}");
  CppOption OPT_PPRO_HEADER_SEQUENCE_FILE = new CppOption("--header-sequence-file={0}", "ppro.headerSequenceFile {0}");

  CppOption OPT_IGNORE_EDG_ERRORS = new CppOption("--pIgnoreErrors={0}", "edg.p_ignore_errors {0}");

  CppOption OPT_NO_MACRO_SUPPRESSIONS_FOR_RULE_ID = new CppOption("--no-macro-suppressions-for-rule-id={0}", "codewizard.noMacroSuppressionsForRuleId {0}");

  /**
   * From here on the flags use camelCase names after the double dash, while the keys keep the
   * codewizard. prefix.
   */
  CppOption OPT_REPORT_PARSER_WARNING_CFG = new CppOption("--reportParserWarning={0}", "codewizard.reportParserWarning {0}");

  CppOption OPT_REPORT_PARSER_REMARK_CFG = new CppOption("--reportParserRemark={0}", "codewizard.reportParserRemark {0}");
  CppOption OPT_RUN_ANALYZER_PLUGINS = new CppOption("--runAnalyzerPlugins={0}", "codewizard.runAnalyzerPlugins {0}");

  /*
   * ruleParameterValue.
   */
  CppOption OPT_RULE_PARAMETER_VALUE = new CppOption("--ruleParameterValue={0}", "codewizard.ruleParameterValue {0}");

  /*
   * ruleIdEnable
   */
  CppOption OPT_RULE_ID_ENABLE = new CppOption("--ruleIdEnable={0}", "codewizard.ruleIdEnable {0}");

  //locale

  CppOption OPT_LOCALE = new CppOption("--locale={0}", "codewizard.locale {0}");

  // -----EDG options ---------------------------------------------------
  /**
   * Flag for Cpptestcc indicating that parser supports non-ASCII chars in string literals and comments
   */
  CppOption OPT_EDG_MULTIBYTE_CHARS_IN_SOURCE_ENABLED = new CppOption( "", "edg.multibyte_chars_in_source_enabled {0}" );

  /**
   * Sets parser's default Unicode kind for source files.
   * <table>
   * <tr><td><strong>Values:</strong></td></tr>
   * <tr><td><strong>1</strong></td><td>UTF-8</td></tr>
   * <tr><td><strong>2</strong></td><td>UTF-16LE</td></tr>
   * <tr><td><strong>3</strong></td><td>UTF-16BE</td></tr>
   * </table>
   */
  CppOption OPT_EDG_DEFAULT_UNICODE_KIND = new CppOption( "", "edg.default_unicode_source_kind {0}" );

  /**
   * The key uses an edgtk. prefix, unlike the cpptestcc. and codewizard. keys above.
   */
  CppOption OPT_PREPROCESSOR_EXECUTABLE_LOCK_FILE = new CppOption( "--preprocessorExecutableLockFile={0}", "edgtk.preprocessorExecutableLockFile {0}" );
  /**
   * A bare file name rather than a CppOption, so it has no placeholder to fill.
   */
  String PREPROCESSOR_LOCK_FILE            = "ppro.lock";                  //$NON-NLS-1$

  // -------------------------------------------------------------------------------------------------
  /**
   * Defines supported unicode kinds
   * @see #OPT_EDG_DEFAULT_UNICODE_KIND
   */
  String UNCODE_KIND_UTF8        = "1";

  /**
   * These are kept as strings and continue the 1-to-3 numbering that starts with the UTF-8 code
   * above.
   */
  String UNCODE_KIND_UTF16LE     = "2";  //$NON-NLS-1$
  String UNCODE_KIND_UTF16BE     = "3";  //$NON-NLS-1$
  // -------------------------------------------------------------------------------------------------
  String TAG_PPRO                = "<ppro>";  //$NON-NLS-1$
  /**
   * In Java source each \\n here yields two characters, a backslash followed by n, not a line
   * break. The result is one single-line template of angle-bracket tags, each followed by a
   * %-code.
   */
  String CWC_ERROR_FORMAT        = "<->\\n<F>%F\\n<c>%c\\n<b>%b\\n<l>%l\\n<k>%k\\n<s>%ss\\n<N>%N\\n<f>%sf\\n<L>%sl\\n"; //$NON-NLS-1$
}
