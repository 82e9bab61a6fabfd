/*
 * Defines preference keys for the flow analysis checker, nearly all built by appending a suffix to
 * one category prefix, plus default regular expressions for a few of them. Interface fields are
 * implicitly public static final. Every piece is a literal or another constant, so each key is a
 * compile-time constant usable in switch cases and annotations. The BOOL_ and INT_ name prefixes
 * are naming only; every constant is a String.
 */
package com.ellelia.xtest.flowanalysis.configuration;

public interface ITestConfigurationConstants {
    /**
     * This is the root of the derived keys below, so changing it changes every key built from it.
     */
    String FLOW_ANALYSIS_CATEGORY_ID = "com.ellelia.xtest.checker.flowanalysis";

    String MEMORY_CONSUMPTION_THRESHOLD =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxMemoryThreshold";

    String BOOL_GRAPH_SWAPPING_ENABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".graphSwappingEnabled";

    String GRAPH_SWAPPING_LOCATION =
        FLOW_ANALYSIS_CATEGORY_ID + ".graphSwappingLocation";

    /**
     * It also serves as a prefix for four keys, appended without a dot. For example, INCREMENTAL +
     * "Enabled" gives the category prefix followed by ".incrementalEnabled".
     */
    String INCREMENTAL =
        FLOW_ANALYSIS_CATEGORY_ID + ".incremental";

    String BOOL_INCREMENTAL_ANALYSIS_ENABLED =
        INCREMENTAL + "Enabled";

    String BOOL_INCREMENTAL_CACHE_PER_FILE_ENABLED =
        INCREMENTAL + "CachesPerFileEnabled";

    String BOOL_INCREMENTAL_CACHES_OPTIMIZATION_ENABLED =
        INCREMENTAL + "CachesOptimizationEnabled";

    String INT_INCREMENTAL_CACHES_OPTIMIZATION_PERIOD =
        INCREMENTAL + "CachesOptimizationPeriod";

    /**
     * Each limit pairs a BOOL_ switch key with an INT_ value key, here for the path count and
     * below for the path length.
     */
    String BOOL_MAX_PATHS_COUNT_ENABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCountEnabled";

    String INT_MAX_PATHS_COUNT =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCount";

    String BOOL_MAX_PATH_LEN_ENABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLengthEnabled";

    String INT_MAX_PATH_LENGTH =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLength";

    String HOTSPOT_TIMEOUT_STRATEGY =
        FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutStrategy";

    String INT_HOTSPOT_TIMEOUT_TIME =
        FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutSeconds";

    String INT_HOTSPOT_TIMEOUT_TICKS =
        FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutTicks";

    String INT_HOTSPOT_TIMEOUT_VALIDATION_PART =
        FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutValidationPartPercents";

    String BOOL_SHOW_INFEASIBLE_PATHS =
        FLOW_ANALYSIS_CATEGORY_ID + ".showInfeasible";

    String BOOL_ALWAYS_ENTER_INTO_LOOP =
        FLOW_ANALYSIS_CATEGORY_ID + ".alwaysEnterIntoLoop";

    String BOOL_ASSEMBLY_CODE_REPORTING_DISABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".assemblyReportingDisabled";

    /**
     * The constant name and the key suffix differ (causeless versus originless); whatever is
     * stored uses the suffix shown.
     */
    String BOOL_CAUSELESS_REPORTING_DISABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".originlessReportingDisabled";

    String BOOL_RULES_MERGE_ENABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".rulesMergeEnabled";

    String BOOL_REPORT_ONE_VIOLATION_PER_POINT =
        FLOW_ANALYSIS_CATEGORY_ID + ".oneViolationPerPoint";

    String DEPTH_OF_ANALYSIS =
        FLOW_ANALYSIS_CATEGORY_ID + ".depthOfAnalysis";

    String BOOL_RUN_ALL_RULES =
        FLOW_ANALYSIS_CATEGORY_ID + ".runAllRules";

    String BOOL_JAVA_PARALLEL_GRAPH_BUIDLING =
        FLOW_ANALYSIS_CATEGORY_ID + ".javaParallelGraphBuilding";

    String BOOL_ENTER_MULTIPLE_CFG =
        FLOW_ANALYSIS_CATEGORY_ID + ".enterMultipleCfg";

    /**
     * This is the key for the errno variable pattern. Its default, below, is a separate literal
     * without the category prefix.
     */
    String ERRNO_VARIABLE_REGEX =
        FLOW_ANALYSIS_CATEGORY_ID + ".errnoVariableRegex";

    String MAX_NUMBER_OF_ARRAY_ELEMENTS_IN_INITIALIZER =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxNumberOfArrayElementsInInitializer";

    String MAX_NUMBER_OF_ARRAY_ELEMENTS_IN_FAKE_VALUE_PROVIDER =
        FLOW_ANALYSIS_CATEGORY_ID + ".maxNumberOfArrayElementsInFakeValueProvider";

    String BOOL_ASSERTS_ENABLED =
        FLOW_ANALYSIS_CATEGORY_ID + ".assertsEnabled";

    /**
     * This is a regular-expression alternation of five names, not a key, so it carries no prefix.
     */
    String ERRNO_VARIABLE_REGEX_DEFAULT_VALUE = "errno|_errno|__errno|__iar_Errno|_Errno";

    /**
     * The default for this key is the alternation that follows. Each piece but the last ends in
     * "|", so joining them puts exactly one separator between neighbouring names.
     */
    String ERRNO_FUNCTION_REGEX =
        FLOW_ANALYSIS_CATEGORY_ID + ".errnoFunctionRegex";

    // errno accessor functions of various toolchains
    String ERRNO_FUNCTION_REGEX_DEFAULT_VALUE =
        "_errno|__errno|__gh_errno_ptr|__errno_location|" +
            "__aeabi_errno_addr|" +
            "__get_errno_ptr|" +
            "__rxabi_errno_addr|" +
            "__rt_errno_addr|" +
            "___errno|_Geterrno|" +
            "cyg_error_get_errno_p|" +
            "_GetErrno|_ST_errno|" +
            "__c6xabi_errno_addr";

    String CTYPE_GCC_FUNCTION_REGEX =
        FLOW_ANALYSIS_CATEGORY_ID + ".ctypeGccFunctionRegex";

    /**
     * The trailing "|" on the first piece separates the two names. Without it the concatenation
     * would fuse them into one longer name.
     */
    String CTYPE_GCC_FUNCTION_DEFAULT_VALUE =
        "__locale_ctype_ptr|" +
            "__ctype_b_loc";


    String CTYPE_GCC_VARIABLE_REGEX =
        FLOW_ANALYSIS_CATEGORY_ID + ".ctypeGccVariableRegex";

    /**
     * It is a single name, so no separator is needed.
     */
    String CTYPE_GCC_VARIABLE_DEFAULT_VALUE =
        "__ctype_ptr__";

    String BOOL_CONSIDER_NORETURN_FUNCTIONS_TERMINATORS =
        FLOW_ANALYSIS_CATEGORY_ID + ".considerNoreturnFunctionsTerminators";

    String BOOL_SHOW_ALL_RULE_PARAMETERS =
        FLOW_ANALYSIS_CATEGORY_ID + ".showAllParameters";

    String GENERATE_CFGS_FOR_FILES =
        FLOW_ANALYSIS_CATEGORY_ID + ".generateCfgsForFiles";

    String GENERATE_CFGS_FOR_METHODS =
        FLOW_ANALYSIS_CATEGORY_ID + ".generateCfgsForMethods";

    String BOOL_SHOW_GRAPH_FAILS_AS_SETUP_PROBLEMS =
        FLOW_ANALYSIS_CATEGORY_ID + ".showGraphFailsAsSetupProblems";

    String TAINTED_PARAMETERS_ANNOTATIONS =
        FLOW_ANALYSIS_CATEGORY_ID + ".taintedParametersAnnotations";

    String TAINTED_PARAMETERS_METHOD_ANNOTATIONS =
        FLOW_ANALYSIS_CATEGORY_ID + ".taintedParametersMethodAnnotations";

    String IMPOSSIBLE_PATHS =
        FLOW_ANALYSIS_CATEGORY_ID + ".impossiblePaths";

    /**
     * These loop keys give two limits and three simple-loop criteria, all under the same prefix.
     */
    String LOOPS_ITERATION_LIMITS =
        FLOW_ANALYSIS_CATEGORY_ID + ".iterationLimits";

    String LOOPS_ELEMENT_LIMITS =
        FLOW_ANALYSIS_CATEGORY_ID + ".elementLimits";

    String LOOPS_SIMPLE_LOOP_ITERATOR_CAN_BE_DEFINED_OUTSIDE_LOOP =
        FLOW_ANALYSIS_CATEGORY_ID + ".simpleLoopIteratorCanBeDefinedOutsideLoop";

    String LOOPS_SIMPLE_LOOP_HAS_SIMPLE_BODY =
        FLOW_ANALYSIS_CATEGORY_ID + ".simpleLoopHasSimpleLoopBody";

    String LOOPS_SIMPLE_LOOP_IS_LIMITED_BY_CONST_VALUE =
        FLOW_ANALYSIS_CATEGORY_ID + ".simpleLoopIsLimitedByConstValue";
}
