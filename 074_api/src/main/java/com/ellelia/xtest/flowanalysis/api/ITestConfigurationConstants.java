package com.ellelia.xtest.flowanalysis.api;

/**
 * Every constant here is a configuration key or a default value, so renaming a key string breaks
 * settings already saved under the old name. The BOOL_ and INT_ prefixes mark the expected value
 * type, and keys without a prefix carry strings or regexes. The ERRNO and CTYPE defaults are regex
 * alternations joined with "|", so a new name must be added as another "|"-separated alternative
 * with no stray spaces.
 */
public interface ITestConfigurationConstants {
  
  /** Help prefix for flow analysis ID. */
  String FLOW_ANALYSIS_CATEGORY_ID = "com.ellelia.xtest.checker.flowanalysis";

  /** Maximum memory usage in percents. */
  String MEMORY_CONSUMPTION_THRESHOLD = "com.ellelia.xtest.checker.flowanalysis.maxMemoryThreshold";
  
  /** Flag to check if graph swapping is enabled. */
  String BOOL_GRAPH_SWAPPING_ENABLED = "com.ellelia.xtest.checker.flowanalysis.graphSwappingEnabled";
  
  /** Graph swapping location. */
  String GRAPH_SWAPPING_LOCATION = "com.ellelia.xtest.checker.flowanalysis.graphSwappingLocation";
  
  /** Id of the group which controls incremental analysis. */
  String INCREMENTAL = "com.ellelia.xtest.checker.flowanalysis.incremental";
  
  /** Id used by UI which controls incremental analysis results. */
  String BOOL_INCREMENTAL_ANALYSIS_ENABLED = "com.ellelia.xtest.checker.flowanalysis.incrementalEnabled"; 
  
  /** Id used by UI which controls incremental caches per file in incremental analysis results. */
  String BOOL_INCREMENTAL_CACHE_PER_FILE_ENABLED = "com.ellelia.xtest.checker.flowanalysis.incrementalCachesPerFileEnabled";
  
  /** Id used by UI which controls incremental optimization caches in incremental analysis results. */
  String BOOL_INCREMENTAL_CACHES_OPTIMIZATION_ENABLED = "com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationEnabled";
  
  /** Id used by UI which controls incremental optimization caches period in incremental analysis results. */
  String INT_INCREMENTAL_CACHES_OPTIMIZATION_PERIOD = "com.ellelia.xtest.checker.flowanalysis.incrementalCachesOptimizationPeriod";
  
  /** Id used by UI which controls use of path count threshold. */
  String BOOL_MAX_PATHS_COUNT_ENABLED = "com.ellelia.xtest.checker.flowanalysis.maxPathsCountEnabled"; 
          
  /** Id used by UI which controls limit of paths count. */
  String INT_MAX_PATHS_COUNT = "com.ellelia.xtest.checker.flowanalysis.maxPathsCount"; 
  
  /** Id used by UI which controls use of path length threshold. */
  String BOOL_MAX_PATH_LEN_ENABLED = "com.ellelia.xtest.checker.flowanalysis.maxPathLengthEnabled"; 
  
  /** Id used by UI which controls limit of path length. */
  String INT_MAX_PATH_LENGTH = "com.ellelia.xtest.checker.flowanalysis.maxPathLength"; 
  
  /** Strategy for handling hotspots. */
  String HOTSPOT_TIMEOUT_STRATEGY = "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutStrategy"; 
  
  /** Seconds after which check execution is broken. */
  String INT_HOTSPOT_TIMEOUT_TIME = "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutSeconds"; 
  
  /** Ticks after which check execution is broken. */
  String INT_HOTSPOT_TIMEOUT_TICKS = "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutTicks"; 
  
  /** Percent of watching method. */
  String INT_HOTSPOT_TIMEOUT_VALIDATION_PART = "com.ellelia.xtest.checker.flowanalysis.hotSpotTimeoutValidationPartPercents"; 
  
  /** Flag to check if infeasible paths should be shown. */
  String BOOL_SHOW_INFEASIBLE_PATHS = "com.ellelia.xtest.checker.flowanalysis.showInfeasible"; 
  
  /** Flag to check if loop should be always entered. */
  String BOOL_ALWAYS_ENTER_INTO_LOOP = "com.ellelia.xtest.checker.flowanalysis.alwaysEnterIntoLoop";
   
  /** Flag to check if assembly-based violation reporting should be disabled. */
  String BOOL_ASSEMBLY_CODE_REPORTING_DISABLED = "com.ellelia.xtest.checker.flowanalysis.assemblyReportingDisabled";
  
  /** Flag to check if reporting of violations with empty "Cause" field should be disabled. */
  String BOOL_CAUSELESS_REPORTING_DISABLED = "com.ellelia.xtest.checker.flowanalysis.originlessReportingDisabled";
  
  /** Flag to check if flow-based rules should be merged. */
  String BOOL_RULES_MERGE_ENABLED = "com.ellelia.xtest.checker.flowanalysis.rulesMergeEnabled";

  /** Flag to check if only one violation should be reported for a point. */
  String BOOL_REPORT_ONE_VIOLATION_PER_POINT = "com.ellelia.xtest.checker.flowanalysis.oneViolationPerPoint";

  /** Maximum depth of dataflow analysis. */
  String DEPTH_OF_ANALYSIS = "com.ellelia.xtest.checker.flowanalysis.depthOfAnalysis";
  
  /** Flag which enables running all  flow-based rules. */
  String BOOL_RUN_ALL_RULES = "com.ellelia.xtest.checker.flowanalysis.runAllRules";
  
  /** Flag which enables parallel building control flow graphs in java. */
  String BOOL_JAVA_PARALLEL_GRAPH_BUIDLING = "com.ellelia.xtest.checker.flowanalysis.javaParallelGraphBuilding";
  
  /** Flag which enables flow analysis rule configuration which produces CFG which may enter into different methods. */
  String BOOL_ENTER_MULTIPLE_CFG = "com.ellelia.xtest.checker.flowanalysis.enterMultipleCfg";
  
  /** Flag which configures regex for recognizing errno variables */
  String ERRNO_VARIABLE_REGEX = "com.ellelia.xtest.checker.flowanalysis.errnoVariableRegex";
  
  /** Flag which configures max number of elements of array which will be created in initializer. */
  String MAX_NUMBER_OF_ARRAY_ELEMENTS_IN_INITIALIZER =
    "com.ellelia.xtest.checker.flowanalysis.maxNumberOfArrayElementsInInitializer";
  
  /** Flag which configures max number of elements of array which will be created in fake value provider. */
  String MAX_NUMBER_OF_ARRAY_ELEMENTS_IN_FAKE_VALUE_PROVIDER =
      "com.ellelia.xtest.checker.flowanalysis.maxNumberOfArrayElementsInFakeValueProvider";

  /** Flag which configures usage of assert calls. */
  String BOOL_ASSERTS_ENABLED = "com.ellelia.xtest.checker.flowanalysis.assertsEnabled";
  
  /** Flag which configures default value for regex for identifying errno variables. */
  String ERRNO_VARIABLE_REGEX_DEFAULT_VALUE = "errno|_errno|__errno|__iar_Errno|_Errno";
  
  /** Flag which configures regex for recognizing errno functions. */
  String ERRNO_FUNCTION_REGEX = "com.ellelia.xtest.checker.flowanalysis.errnoFunctionRegex";
  
  /** Flag which configures default value for regex for identifying errno functions. */
  String ERRNO_FUNCTION_REGEX_DEFAULT_VALUE =
      "_errno" +
      "|__errno" +
      "|__gh_errno_ptr" +
      "|__errno_location" +
      "|__aeabi_errno_addr" +
      "|__get_errno_ptr" +
      "|__rxabi_errno_addr" +
      "|__rt_errno_addr" +
      "|___errno" +
      "|_Geterrno" +
      "|cyg_error_get_errno_p" +
      "|_GetErrno" +
      "|_ST_errno" +
      "|__c6xabi_errno_addr";

  /** Flag which configures regex for recognizing ctype gcc functions. */
  String CTYPE_GCC_FUNCTION_REGEX = "com.ellelia.xtest.checker.flowanalysis.ctypeGccFunctionRegex";
  
  /** Flag which configures default value for regex for identifying ctype gcc functions. */
  String CTYPE_GCC_FUNCTION_DEFAULT_VALUE = "__locale_ctype_ptr|__ctype_b_loc";
  
  /** Flag which configures regex for recognizing ctype gcc variables. */
  String CTYPE_GCC_VARIABLE_REGEX = "com.ellelia.xtest.checker.flowanalysis.ctypeGccVariableRegex";
  
  /** Flag which configures default value for regex for identifying ctype gcc variables. */
  String CTYPE_GCC_VARIABLE_DEFAULT_VALUE = "__ctype_ptr__";
  
  /** Flag which configures which functions with attribute noreturn should be treated as terminators */
  String BOOL_CONSIDER_NORETURN_FUNCTIONS_TERMINATORS = "com.ellelia.xtest.checker.flowanalysis.considerNoreturnFunctionsTerminators";
  
  /** Flag which configures if all parameters for flow-based rules definitions should be shown. */
  String BOOL_SHOW_ALL_RULE_PARAMETERS = "com.ellelia.xtest.checker.flowanalysis.showAllParameters";
  
  /** File for printing debugging cfg information. */
  String GENERATE_CFGS_FOR_FILES = "com.ellelia.xtest.checker.flowanalysis.generateCfgsForFiles";
  
  /** Methods selected for printing debugging cfg information. */
  String GENERATE_CFGS_FOR_METHODS = "com.ellelia.xtest.checker.flowanalysis.generateCfgsForMethods";
  
  /** Flow analysis flag which controls showing graph creation fails as setup problems. */
  String BOOL_SHOW_GRAPH_FAILS_AS_SETUP_PROBLEMS = "com.ellelia.xtest.checker.flowanalysis.showGraphFailsAsSetupProblems";
  
  /** Flow analysis flag which controls which parameter annotations should be marked as tainted. */ 
  String TAINTED_PARAMETERS_ANNOTATIONS = "com.ellelia.xtest.checker.flowanalysis.taintedParametersAnnotations";
  
  /** Flow analysis flag which controls which method annotations should cause their parameters as tainted. */ 
  String TAINTED_PARAMETERS_METHOD_ANNOTATIONS = "com.ellelia.xtest.checker.flowanalysis.taintedParametersMethodAnnotations";
  
  /** Flow analysis flag about min length of impossible paths. */
  String IMPOSSIBLE_PATHS = "com.ellelia.xtest.checker.flowanalysis.impossiblePaths";
}
