/*
 * Property keys for UTA mode, each under the flowanalysis.uta prefix, plus the three allowed
 * values of the external-use non-null mode. As interface fields they are implicitly public static
 * final, so code can reference them without an instance.
 */
package com.ellelia.xtest.flowanalysis.configuration.preferences;

public interface IFA4UTAProperties
{
  String UTA_ENABLED                           = "flowanalysis.uta.enabled";
  String UTA_INPUT_FILE                        = "flowanalysis.uta.input.file";
  String UTA_OUTPUT_FILE                       = "flowanalysis.uta.output.file";
  String UTA_OUTPUT_DIR                        = "flowanalysis.uta.output.dir";
  String UTA_HIDE_NON_COMPLETED_PRECONDITION   = "flowanalysis.uta.hide.incomplete.conditions";
  String UTA_HIDE_ENTRIES_WITH_EMPTY_PATHS     = "flowanalysis.uta.hide.entries.with.empty.paths";
  String UTA_REDUCE_NULL_COMPARISON            = "flowanalysis.uta.reduce.null.comparison";
  String UTA_OUTPUT_CONDITION_LOCATIONS        = "flowanalysis.uta.output.condition.locations";
  String UTA_PRETTY_PRINT_CONDITIONS           = "flowanalysis.uta.pretty.print.conditions";
  String UTA_METHOD_COUNTER_CONSIDER_TARGET_OBJECT = "flowanalysis.uta.method.counter.consider.target.object";
  String UTA_EXCLUDED_ENTRY_POINT_METHOD_KINDS = "flowanalysis.uta.excluded.entry.point.method.kinds";
  String UTA_EXTERNAL_USE_REQUIRES_NONNULL     = "flowanalysis.uta.external.use.requires.nonnull";
  String UTA_HIDE_NOT_FINISHED_PATHS           = "flowanalysis.uta.hide.not.finished.paths";
  String UTA_RELATIVE_PATH_ROOT_DIR            = "flowanalysis.uta.relative.path.root.dir";
  
  /**
   * These are values for UTA_EXTERNAL_USE_REQUIRES_NONNULL rather than keys. DefaultsProvider
   * returns the "none" value as the default mode.
   */
  String UTA_EXTERNAL_USE_REQUIRES_NONNULL_NONE      = "none";
  String UTA_EXTERNAL_USE_REQUIRES_NONNULL_ALL       = "all";
  String UTA_EXTERNAL_USE_REQUIRES_NONNULL_TESTINPUT = "testinput";
  /**
   * These two are keys again despite following the mode values; both carry the flowanalysis.uta
   * prefix.
   */
  String UTA_SHOW_FA_VERSION                   = "flowanalysis.uta.show.fa.version";
  String UTA_SHOW_RECEPIE_ID                   = "flowanalysis.uta.show.recipe.id";
  
  String UTA_ENTER_METHOD_STRATEGY_KINDS         = "flowanalysis.uta.enter.method.kinds";
  String UTA_LIMITED_ENTER_METHOD_STRATEGY_KINDS = "flowanalysis.uta.limited.enter.method.kinds";
  String UTA_LIMITED_METHOD_CALL_DEPTH           = "flowanalysis.uta.limited.method.call.depth";
  String UTA_NOT_ENTER_STATIC_METHOD             = "flowanalysis.uta.not.enter.static.methods";

  String UTA_SET_METHOD_CALL_DESC_OUTPUT_FORMAT = "flowanalysis.uta.set.method.call.desc.output.format";
}
