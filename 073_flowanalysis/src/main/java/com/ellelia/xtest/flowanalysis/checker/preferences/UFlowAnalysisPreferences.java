/*
 * Builds the string keys under which flow analysis settings are stored, all rooted at
 * FLOW_ANALYSIS_CATEGORY_ID. Single settings are the category id plus a fixed name. Grouped API
 * settings are built as group prefix + ".api" + index + member suffix, so all keys of one indexed
 * entry share a stem. The static helpers put those indexed keys together. The class keeps no state
 * and cannot be instantiated.
 */
package com.ellelia.xtest.flowanalysis.checker.preferences;

/**
 * Contains unique preference string constants for
 * {@link com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties}.
 */
public final class UFlowAnalysisPreferences {

  /**
   * Private constructor, no instantiation.
   */
  private UFlowAnalysisPreferences() {
  }

  // Note, must not end with '.'
  public static final String FLOW_ANALYSIS_CATEGORY_ID = "com.ellelia.xtest.checker.flowanalysis";

  // UNIQUE SUFFIXES - for groups of preferences
  public static final String API_SUFFIX = ".api";

  /**
   * ".apis" names the key of a whole group, while API_SUFFIX ".api" comes right before an index in
   * per-entry keys; note that every ".apis" key starts with the matching ".api" prefix text.
   */
  public static final String APIS_SUFFIX = ".apis";

  // key for terminators APIs
  public static final String TERMINATORS = FLOW_ANALYSIS_CATEGORY_ID + ".terminators";

  /**
   * Evaluates to "com.ellelia.xtest.checker.flowanalysis.terminators.apis".
   */
  public static final String TERMINATORS_APIS = TERMINATORS + APIS_SUFFIX;

  /**
   * Used only by getTerminatorsMethodsPreferencesKey, after the terminators entry index.
   */
  public static final String TERMINATORS_METHODS_SUFFIX = ".methods";

  public static final String MULTITHREADING_API = FLOW_ANALYSIS_CATEGORY_ID + ".multithreading";

  /**
   * Stem for per-entry multithreading keys; the getters below append a decimal index and a member
   * suffix to it.
   */
  public static final String MULTITHREADING_API_PREFIX = MULTITHREADING_API + API_SUFFIX;

  // key for multithreading APIs
  public static final String MULTITHREADING_APIS = MULTITHREADING_API + APIS_SUFFIX;

  /**
   * Each single setting is the category id plus a fixed name, e.g. ENABLED is
   * "com.ellelia.xtest.checker.flowanalysis.enabled".
   */
  public static final String ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".enabled";
  public static final String PRINT_CONSOLE = FLOW_ANALYSIS_CATEGORY_ID + ".printConsole";
  public static final String SHOW_INFEASIBLE_PATHS = FLOW_ANALYSIS_CATEGORY_ID + ".showInfeasible";
  public static final String PRINT_PATHS_ON_CONSOLE = FLOW_ANALYSIS_CATEGORY_ID + ".printPathsOnConsole";
  public static final String MAX_PATH_LEN_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLengthEnabled";
  public static final String MAX_PATH_LEN = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLength";
  public static final String HOT_SPOT_TIMEOUT_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutEnabled";
  public static final String HOT_SPOT_TIMEOUT = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutSeconds";
  public static final String MAX_PATHS_COUNT_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCountEnabled";
  public static final String MAX_PATHS_COUNT = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCount";
  public static final String DUPLICATE_VIOLATIONS_OPTION = FLOW_ANALYSIS_CATEGORY_ID + ".duplicateViolationsOption";
  public static final String PRINT_NODE_PROCESSING_INFORMATION = FLOW_ANALYSIS_CATEGORY_ID + ".printNodeProcessingInformation";
  /**
   * The stored key text ".originlessReportingDisabled" does not match the constant name; values
   * are saved and read under the text, so editing it changes which stored value is found.
   */
  public static final String CAUSELESS_REPORTING_DISABLED = FLOW_ANALYSIS_CATEGORY_ID + ".originlessReportingDisabled";
  public static final String ASSEMBLY_CODE_REPORTING_DISABLED = FLOW_ANALYSIS_CATEGORY_ID + ".assemblyReportingDisabled";
  public static final String MEMORY_CONSUMPTION_THRESHOLD = FLOW_ANALYSIS_CATEGORY_ID + ".maxMemoryThreshold";
  public static final String NULL_CHECKERS = FLOW_ANALYSIS_CATEGORY_ID + ".nullCheckers";

  /**
   * Has no trailing dot, so the derived keys join directly, e.g.
   * "com.ellelia.xtest.checker.flowanalysis.incrementalEnabled".
   */
  private static final String _INCREMENTAL = FLOW_ANALYSIS_CATEGORY_ID + ".incremental";
  public static final String INCREMENTAL_ANALYSIS_ENABLED = _INCREMENTAL + "Enabled";
  public static final String INCREMENTAL_ANALYSIS_CACHES_OPTIMIZATION_ENABLED = _INCREMENTAL + "CachesOptimizationEnabled";
  public static final String INCREMENTAL_ANALYSIS_CACHES_OPTIMIZATION_PERIOD = _INCREMENTAL + "CachesOptimizationPeriod";
  public static final String GRAPH_SWAPPING_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".graphSwappingEnabled";

  /**
   * Member suffixes used with MULTITHREADING_API_PREFIX; the ones from ALLOCATION_METHODS_SUFFIX
   * to SAFE_METHODS_SUFFIX are used with RESOURCES_API_PREFIX.
   */
  public static final String SLEEP_METHODS_SUFFIX = ".sleepMethods";
  public static final String RELEASE_METHODS_SUFFIX = ".releaseMethods";
  public static final String AQUIRE_METHODS_SUFFIX = ".aquireMethods";
  public static final String THREAD_CREATING_FUNCTIONS_SUFFIX = ".threadCreatingFunctions";
  public static final String RESOURCES_API = FLOW_ANALYSIS_CATEGORY_ID + ".resources";
  public static final String ALLOCATION_METHODS_SUFFIX = ".allocators";
  public static final String CLOSE_METHODS_SUFFIX = ".closers";
  public static final String CHECK_METHODS_SUFFIX = ".checkers";
  public static final String SAFE_METHODS_SUFFIX = ".safeMethods";
  public static final String DESTROY_LOCK_METHODS_SUFFIX = ".lockDestroyers";
  public static final String CONDITION_VARIABLE_WAIT_METHODS_SUFFIX = ".condWait";

  // key for resources APIs
  public static final String RESOURCES_APIS = RESOURCES_API + APIS_SUFFIX;

  public static final String RESOURCES_API_PREFIX = RESOURCES_API + API_SUFFIX;

  /**
   * This is only a suffix, not a full key; getAlwaysAnalyzeFunctions adds the category id to it.
   */
  public static final String ALWAYS_ANALYZE_FUNCTIONS = ".alwaysAnalyzeFunctions";

  /**
   * Example: i = 0 gives
   * "com.ellelia.xtest.checker.flowanalysis.multithreading.api0.aquireMethods"; a negative i
   * produces text such as "api-1".
   */
  public static String getAquireMethodsPreferenceKey( int i ) {
    return MULTITHREADING_API_PREFIX + i + AQUIRE_METHODS_SUFFIX;
  }

  public static String getThreadCreatingFunctionsPreferenceKey( int i ) {
    return MULTITHREADING_API_PREFIX + i + THREAD_CREATING_FUNCTIONS_SUFFIX;
  }

  public static String getReleaseMethodsPreferenceKey( int i ) {
    return UFlowAnalysisPreferences.MULTITHREADING_API_PREFIX + i + UFlowAnalysisPreferences.RELEASE_METHODS_SUFFIX;
  }

  /**
   * Example: i = 3 gives "com.ellelia.xtest.checker.flowanalysis.resources.api3.allocators".
   */
  public static String getAllocationMethodsPreferenceKey( int i ) {
    return RESOURCES_API_PREFIX + i + ALLOCATION_METHODS_SUFFIX;
  }

  public static String getCloseMethodsPreferenceKey( int i ) {
    return RESOURCES_API_PREFIX + i + CLOSE_METHODS_SUFFIX;
  }

  public static String getCheckMethodsPreferenceKey( int i ) {
    return RESOURCES_API_PREFIX + i + CHECK_METHODS_SUFFIX;
  }

  public static String getSafeMethodsPreferenceKey( int i ) {
    return RESOURCES_API_PREFIX + i + SAFE_METHODS_SUFFIX;
  }

  public static String getSleepMethodsPreferenceKey( int i ) {
    return UFlowAnalysisPreferences.MULTITHREADING_API_PREFIX + i + UFlowAnalysisPreferences.SLEEP_METHODS_SUFFIX;
  }

  public static String getDestroyLockMethodsPreferenceKey( int i ) {
    return UFlowAnalysisPreferences.MULTITHREADING_API_PREFIX + i + UFlowAnalysisPreferences.DESTROY_LOCK_METHODS_SUFFIX;
  }

  public static String getConditionVariableWaitMethodsPreferenceKey( int i ) {
    return UFlowAnalysisPreferences.MULTITHREADING_API_PREFIX + i + UFlowAnalysisPreferences.CONDITION_VARIABLE_WAIT_METHODS_SUFFIX;
  }

  /**
   * There is no separate terminators API prefix constant, so the stem is built here; i = 1 gives
   * "com.ellelia.xtest.checker.flowanalysis.terminators.api1.methods".
   */
  public static String getTerminatorsMethodsPreferencesKey( int i ) {
    return TERMINATORS + API_SUFFIX + i + TERMINATORS_METHODS_SUFFIX;

  }

  /**
   * Returns "com.ellelia.xtest.checker.flowanalysis.alwaysAnalyzeFunctions".
   */
  public static String getAlwaysAnalyzeFunctions() {
    return FLOW_ANALYSIS_CATEGORY_ID + ALWAYS_ANALYZE_FUNCTIONS;
  }

}
