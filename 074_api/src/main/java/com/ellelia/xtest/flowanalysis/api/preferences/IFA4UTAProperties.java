package com.ellelia.xtest.flowanalysis.api.preferences;

/**
 * Flow property names.
 */
public interface IFA4UTAProperties {
  /**
   * Enables UTA mode.
   */
  public static final String UTA_ENABLED = "flowanalysis.uta.enabled";
  /**
   * Input file property <String>.
   */
  public static final String UTA_INPUT_FILE = "flowanalysis.uta.input.file";
  /**
   * Output file property <String>.
   */
  public static final String UTA_OUTPUT_FILE = "flowanalysis.uta.output.file";
  /**
   * Output dir property <String>.
   */
  public static final String UTA_OUTPUT_DIR = "flowanalysis.uta.output.dir";
  /**
   * This property decides whether the paths in which not every branch condition is considered
   * should be hidden in the output.
   */
  public static final String UTA_HIDE_NON_COMPLETED_PRECONDITION = "flowanalysis.uta.hide.incomplete.conditions";
  /**
   * This property decides whether the entries should be hidden in case when all paths for the entry
   * are empty.
   */
  public static final String UTA_HIDE_ENTRIES_WITH_EMPTY_PATHS = "flowanalysis.uta.hide.entries.with.empty.paths";
  /**
   * This property decides if null comparisons in conditions should be reduced.
   */
  public static final String UTA_REDUCE_NULL_COMPARISON = "flowanalysis.uta.reduce.null.comparison";
  /**
   * This property decides if the location of conditions should be added to the output.
   */
  public static final String UTA_OUTPUT_CONDITION_LOCATIONS = "flowanalysis.uta.output.condition.locations";
  /**
   * This property decides if the conditions in paths should be output as pretty print.
   */
  public static final String UTA_PRETTY_PRINT_CONDITIONS = "flowanalysis.uta.pretty.print.conditions";
  /**
   * This property decides if the target object should be considered in the method call counter.
   */
  public static final String UTA_METHOD_COUNTER_CONSIDER_TARGET_OBJECT = "flowanalysis.uta.method.counter.consider.target.object";
  /**
   * This property decides if method kinds described in the property value are excluded from the list
   * of entry point methods.
   */
  public static final String UTA_EXCLUDED_ENTRY_POINT_METHOD_KINDS = "flowanalysis.uta.excluded.entry.point.method.kinds";
  /**
   * This property determines if the given external input should be always known not to be null.
   */
  public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL = "flowanalysis.uta.external.use.requires.nonnull";
  /**
   * This property determines if UTA should hide paths that are not finished yet.
   */
  public static final String UTA_HIDE_NOT_FINISHED_PATHS = "flowanalysis.uta.hide.not.finished.paths";
  /**
   * This property can be used for determine relativized path of the file being reported.
   */
  public static final String UTA_RELATIVE_PATH_ROOT_DIR = "flowanalysis.uta.relative.path.root.dir";
  /**
   * Possible value of the preference for the "none" mode.
   */
  public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL_NONE = "none";
  /**
   * Possible value of the preference for the "all" mode.
   */
  public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL_ALL = "all";
  /**
   * Possible value of the preference for the "testinput" mode.
   */
  public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL_TESTINPUT = "testinput";
  
  /**
   * This property show FA version in output.
   */
  public static final String UTA_SHOW_FA_VERSION = "flowanalysis.uta.show.fa.version";
  
  /**
   * This property show recipe ID in output.
   */
  public static final String UTA_SHOW_RECEPIE_ID = "flowanalysis.uta.show.recipe.id";
  
  /**
   * This property decides which method enter strategy should be used.
   */
  public static final String UTA_ENTER_METHOD_STRATEGY_KINDS = "flowanalysis.uta.enter.method.kinds";
  
  /**
   * Method kinds used with the 'limited' enter strategy.
   */
  public static final String UTA_LIMITED_ENTER_METHOD_STRATEGY_KINDS = "flowanalysis.uta.limited.enter.method.kinds";

  /**
   * Method call depth used with the 'limited' enter strategy.
   */
  public static final String UTA_LIMITED_METHOD_CALL_DEPTH = "flowanalysis.uta.limited.method.call.depth";

  /**
   * This property decides if static methods are not entered.
   */
  public static final String UTA_NOT_ENTER_STATIC_METHOD = "flowanalysis.uta.not.enter.static.methods";
  
  /**
   *  This property decides which format will use for method call desc output.
   */
  public static final String UTA_SET_METHOD_CALL_DESC_OUTPUT_FORMAT = "flowanalysis.uta.set.method.call.desc.output.format";
  
}
