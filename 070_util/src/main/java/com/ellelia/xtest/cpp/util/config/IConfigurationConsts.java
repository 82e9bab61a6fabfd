package com.ellelia.xtest.cpp.util.config;

/**
 * The constants used for the engine configuration.
 */
@SuppressWarnings("nls")
public interface IConfigurationConsts {

  /**
   * Contains string for a prefix to all CppTest specific keys.
   */
  public static final String CPPTEST_PREFIX = "cpptest.";

  /** Compiler family key. */
  public static final String COMPILER_FAMILY_KEY = "cpptest.compiler.family";
  /** Compiler wrapper key. */
  public static final String COMPILER_WRAPPER_KEY = "cpptest.compiler.wrapper";
  /** Default compiler family. */
  public static final String COMPILER_FAMILY_DEFAULT = "gcc_3_4";

  /** Local storage directory: directory where local data will be stored **/
  public static final String DATA_STORAGE_DIR_KEY = "local.storage.dir";
  /** PSRC configuration key.*/
  public static final String PSRC_PRESERVE_KEY = "com.ellelia.xtest.cpp.psrc.preserve";

  /** PSRC configuration file for the engine. */
  public static final String ENGINE_PSRC_FILE_KEY = "cpptest.config.psrc.file";
  /** Included resources. */
  public static final String SCOPE_RESOURCE_INCLUDE_KEY = "cpptest.scope.resource.include";
  /** Excluded resources. */
  public static final String SCOPE_RESOURCE_EXCLUDE_KEY = "cpptest.scope.resource.exclude";

  /** Included resources. */
  public static final String SCOPE_RESOURCE_KEY = "cpptest.scope.resource";
  /** Flag indicating if headers outside scope should be analyzed. */
  public static final String ANALYZER_HEADERS_OUTSIDE_SCOPE_ENABLED_KEY = "cpptest.analyzer.headers.outside.scope.enabled";

  /** Maximum number of error output lines. */
  public static final String ERROR_BUFFER_CAPACITY_KEY = "cpptest.output.error.max.lines";
  
  /**
   * Test configuration name key.
   */
  public static final String TEST_CONFIG_NAME_KEY = "cpptest.configuration";

  /**
   * Name of the key used to specify the source file extensions (extensions of files that should be parsed as source files).
   */
  public static final String TESTABLE_SOURCE_EXT_KEY = "cpptest.testable.source.file.ext";

  /**
   *  Allowable file extensions of header files. 
   */
  public static final String TESTABLE_HEADER_EXT_KEY = "cpptest.testable.header.file.ext";

  /**
   * Used to separate values of <code>TESTABLE_SOURCE_EXT_KEY</code> and <code>TESTABLE_HEADER_EXT_KEY</code> keys.
   */
  public static final String TESTABLE_EXT_VALUES_SEPARATOR = "|"; //do NOT change!
  /**
   * This regular expression must stay in step with the separator above; the pipe is escaped
   * because it is an alternation sign in regex.
   */
  public static final String TESTABLE_EXT_VALUES_SPLIT_REGEXP = "\\|"; //do NOT change!

  /** Property that can be used to give command (+args) used to prefix the invocation of cpptestcc program. */
  public static final String PROCESS_PREFIX_PROPERTY = "cpptest.process.prefix";

  /**
   * Test configuration flag determining if standards API should be enabled or disabled.
   */
  public static final String TEST_CONFIG_STANDARDS_API_ENABLED = "com.ellelia.xtest.standards.api.enabled";

  /** Flag enabling the input language option. */
  public static final String USE_LANGUAGE_OPTION_KEY = "cpptest.input.language.option.enabled";

  /** Key deciding which of the cpptestcc 'compile' keys will be used: C compiler
   * or C++ compiler.  */
  public static final String USE_CPPTEST_LANGUAGE_OPTION_KEY = "cpptest.input.language.option.cpptest";

  /** The C++Test Coverage configuration enablement key. */
  public static final String TEST_CONFIG_COVERAGE_ENABLED = CPPTEST_PREFIX + "coverage.enabled";

  /** The GoogleTest configuration enablement key. */
  public static final String TEST_CONFIG_GOOGLETEST_ENABLED = CPPTEST_PREFIX + "googletest.enabled";
	
  /**
   * Key deciding which of the cpptestcc static analysis is enabled.
   */
  public static final String TEST_CONFIG_CPPUNIT_ENABLED = CPPTEST_PREFIX + "unittesting.enabled";

  /** The encoding of the files being analyzed. */
  public static final String FILE_ENCODING = CPPTEST_PREFIX + "file.encoding";

  /** The key for the separator that is used for separating the test suite name from the test case name in the test result. */
  public static final String UNITTESTING_TESTSUITE_SEPARATOR = CPPTEST_PREFIX + "untitesting.testsuite.name.separator";

  /**
   * Specifies whether error messages like Syntax error, #error, Compiler Internal Error, ... should be reported as static analysis errors.
   */
  public static final String FAIL_PROPERTY_KEY = "cpptest.fail";

  /**
   * Specifies whether setup problems should be reported as failures.
   */
  public static final String FAIL_SETUP_PROBLEMS_PROPERTY_KEY = "cpptest.fail.setup.problems";

  /**
   * If set in properties the working directory for the BDF process must be overridden to the value of this property.  
   */
  public static final String BDF_OVERRIDDEN_WORKING_DIR = "cpptest.bdf.working.dir";

  /**
   * Key for the source analyzer timeout.
   */
  public static final String CWC_ANALYZER_TIMEOUT = "cpptest.analyzer.source.timeout";

  /**
   * Whether static text rules should be matched against raw file contents in one call per file rather than one call per match.
   */
  public static final String TEXT_RULES_OPTIMIZATION = CPPTEST_PREFIX + "analyzer.source.textrules.optimization.enabled";
  
  /** True if metrics should be collected (if configuration allows it). */
  public static final String METRICS_ANALYZER_ENABLED = CPPTEST_PREFIX + "analyzer.metrics.enabled";

  /** True if desktop unit testing analyzer should be executed (if configuration allows it). */
  public static final String DESKTOP_UNIT_TESTING_ANALYZER_ENABLED = CPPTEST_PREFIX + "analyzer.desktop.ut.enabled";

  /** True if UTA analyzer should be executed (if configuration allows it). */
  public static final String UTA_ANALYZER_ENABLED = "flowanalysis.uta.enabled";

  /** True if Dependency rules analyzer should be executed (if configuration allows it). */
  public static final String DEPENDENCY_ANALYZER_ENABLED = CPPTEST_PREFIX + "analyzer.dependency.enabled";

  /** False if the compiler command separator mechanism should be disabled. */
  public static final String USE_COMPILER_COMMAND_SEPARATOR = CPPTEST_PREFIX + "compiler.command.separator.enabled";

  /**
   * Whether the line coverage data will be calculated and reported in the BTR.
   * Applicable only for CTC++.
   */
  public static final String LINE_COVERAGE_ENABLE_PROPERTY_NAME = CPPTEST_PREFIX + "analyzer.coverage.line.enabled";

  /**
   * Whether the decision coverage data will be calculated and reported in the BTR.
   * Applicable only for CTC++.
   */
  public static final String DECISION_COVERAGE_ENABLE_PROPERTY_NAME = CPPTEST_PREFIX + "analyzer.coverage.decision.enabled";
  
  /** if set to true coverage data conflict detection mechanism will be disabled */
  public static final String DISABLE_COVERAGE_DATA_CONFLICT_DETECTION = CPPTEST_PREFIX + "disable.coverage.data.conflict.detection";
  
  /**
   * Whether support for {@code //parasoft-suppress} comments is enabled.
   */
  public static final String CWC_SUPPRESS_ENABLED = CPPTEST_PREFIX + "analyzer.static.cwcsuppress.enabled";

}
