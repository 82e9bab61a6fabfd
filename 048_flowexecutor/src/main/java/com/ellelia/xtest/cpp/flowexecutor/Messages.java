/*
 * Holds the console texts for this package as public static String fields, one field per message
 * key. The fields are never assigned in this class itself; they stay null unless the initMessages
 * call in the static initializer fills them when the class loads. Callers read the fields
 * directly, and getFormatted, which is not declared here and so comes from NLS, fills in
 * placeholders for texts that take arguments.
 */
package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  /**
   * Keys with a class-name prefix belong to the helper or executor whose name they carry; fields
   * in this class are grouped by that prefix.
   */
  public static String DefaultFlowExecutor_STARTING_DEFAULTFLOWEXECUTOR;
  public static String DefaultFlowExecutor_LOADING_PREFERENCES;
  public static String DefaultFlowExecutor_CHECKING_LICENSE;
  public static String DefaultFlowExecutor_CHECKING_COMPILER;
  public static String DefaultFlowExecutor_CHECKING_TEST_CONFIGURATION;
  public static String DefaultFlowExecutor_COMPUTING_INPUT_SCOPE;
  public static String DefaultFlowExecutor_RUNNING_ANALYSIS;
  
  /**
   * License messages form their own group, kept apart from the progress texts above.
   */
  public static String DefaultFlowExecutor_NO_LICENSE_MANAGER;
  public static String DefaultFlowExecutor_LICENSE_NOT_SET;
  public static String DefaultFlowExecutor_LICENSE_FEATURE_NOT_SET;
  public static String DefaultFlowExecutor_LICENSE_FEATURE_UNKNOWN;
  public static String DefaultFlowExecutor_LICENSE_FEATURES_SET;
  public static String DefaultFlowExecutor_EMPTY_CHECK_LICENSE;
  public static String DefaultFlowExecutor_EMPTY_FEATURE_NAME;
  
  /**
   * Preference-reading messages follow.
   */
  public static String DefaultFlowExecutor_READING_PREFERENCES;
  public static String DefaultFlowExecutor_INVALID_DEFAULT_CONFIGURATION_FILE;
  public static String DefaultFlowExecutor_INVALID_FILE_ARGUMENT;
  public static String DefaultFlowExecutor_SETTINGS_PROPERTY;
  public static String DefaultFlowExecutor_CONVERTING_PROPERTY_FAILED;
  
  public static String DefaultFlowExecutor_MODULE_ENTRY_IGNORED;
  public static String DefaultFlowExecutor_INPUT_SCOPE_CONTAINS_NO_ELEMENTS;
  public static String DefaultFlowExecutor_CLI_ANALYSIS_IS_NOT_LICENSED;
  
  /**
   * Hint texts form a block that is printed after an error.
   */
  public static String DefaultFlowExecutor_HINTS;
  public static String DefaultFlowExecutor_HINT_USE_INPUT_OPTION;
  public static String DefaultFlowExecutor_HINT_USE_TRACE_OPTION;
  public static String DefaultFlowExecutor_HINT_USE_DIRECT_OPTION;
  public static String DefaultFlowExecutor_HINT_SEE_DOCUMENTATION;
  public static String DefaultFlowExecutor_HINT_CHECK_LOCATION_VALID_DIR;
  
  /**
   * Texts for a directory that is locked or cannot be accessed.
   */
  public static String DefaultFlowExecutor_ERROR_CANNOT_ACCESS;
  public static String DefaultFlowExecutor_ERROR_OTHER_INSTANCE_USING_DIR;
  public static String DefaultFlowExecutor_ERROR_CANNOT_CREATE_LOCK;
  public static String DefaultFlowExecutor_HINT_REMOVE_LOCK_FILE;
  
  public static String DefaultFlowExecutor_REPORTING_RESULTS;
  
  /**
   * Texts for encrypting passwords and printing the machine identifier.
   */
  public static String DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD_ENCODING;
  public static String DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD;
  public static String DefaultFlowExecutor_CANNOT_ENCRYPT_PASSWORD_NO_ENCODER;
  public static String DefaultFlowExecutor_ENCRYPTED_PASSWORD;
  public static String DefaultFlowExecutor_ENCRYPTED_PASSWORDS;
  public static String DefaultFlowExecutor_MACHINE_ID;
  public static String DefaultFlowExecutor_CANNOT_PRINT_MACHINE_ID;
  
  public static String DefaultFlowExecutor_SETTINGS;
  public static String DefaultFlowExecutor_UNHANDLED_INPUTS;
  public static String DefaultFlowExecutor_CANNOT_READ_PREFERENCE_FILES_NO_SERVICE;
  
 
  /**
   * The CompilerConfigHelper texts: each one is printed with writeln, either as it stands or
   * through getFormatted.
   */
  public static String CompilerConfigHelper_AUTODETECTING_COMPILER_CONFIG;
  public static String CompilerConfigHelper_MISSING_ARGUMENT_FOR_DETECT_COMPILER_OPT;
  public static String CompilerConfigHelper_MISSING_ARGUMENT_FOR_COMPILER_OPT;
  public static String CompilerConfigHelper_COULD_NOT_DETECT_CONFIG;
  public static String CompilerConfigHelper_AVAILABLE_COMPILER_CONFIGS;
  /**
   * CompilerConfigHelper formats this with one argument, the compiler value given with -compiler.
   */
  public static String CompilerConfigHelper_SETTING_COMPILER_TO;
  public static String CompilerConfigHelper_HINT_USE_COMPILER_OPTION;
  public static String CompilerConfigHelper_HINT_USE_LIST_COMPILERS_OPTION;
  public static String CompilerConfigHelper_HINT_USE_DETECT_COMPILER_OPTION;
  public static String CompilerConfigHelper_HINT_SEE_DOCUMENTATION;
  public static String CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_CORRECTLY_SPECIFIED;
  public static String CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_AVAILABLE_ON_PATH;
  public static String CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_VALID_EXECUTABLE;
  public static String CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_SUPPORTED;
  public static String CompilerConfigHelper_HINT_COMPILERS_ON_PATH;
  /**
   * CompilerConfigHelper formats this with two arguments: first the value for the -compiler
   * option, then the value for a properties file.
   */
  public static String CompilerConfigHelper_HINT_COMPILER_CONFIG;

  /**
   * Keys prefixed TestConfigHelper form their own group.
   */
  public static String TestConfigHelper_AVAILABLE_CONFIGURATIONS;
  public static String TestConfigHelper_COULD_NOT_LOAD_TEST_CONFIGURATION;
  public static String TestConfigHelper_TEST_CONFIGURATION_NOT_SPECIFIED;
  public static String TestConfigHelper_HINT_USE_CONFIG_OPTION;
  public static String TestConfigHelper_HINT_USE_LIST_CONFIGS_OPTION;
  public static String TestConfigHelper_OBSOLETE_METRICS_SETTINGS_FOUND;
  public static String TestConfigHelper_TEST_CONFIG_PROBLEMS;
  
  /**
   * CompilerConfigHelper wraps an error text in ERROR through getFormatted, with the text as its
   * single argument.
   */
  public static String ERROR;
  public static String WARN;
  

  
  
  
  static {
    // Runs once, when the class loads, so the fields are filled before any caller reads them.
    initMessages( Messages.class );
  }

  /**
   * The class only holds static fields and is never instantiated.
   */
  private Messages() {
  }
}
