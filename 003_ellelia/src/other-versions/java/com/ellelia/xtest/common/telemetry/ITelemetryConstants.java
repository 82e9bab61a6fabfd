/*
 * Defines the fixed strings that name telemetry events, the keys of their string properties and
 * the keys of their numeric metrics, plus two enums that map coverage sort orders and report kinds
 * to readable strings. Holds no state and no logic. Event names go to
 * TelemetryReporter.reportEvent as its name argument, property keys as keys of its properties map
 * and metric keys as keys of its metrics map. The string value, not the Java name, is what is
 * sent, so renaming a constant is harmless but editing a value changes what is reported.
 */
package com.ellelia.xtest.common.telemetry;

/**
 * Collection of constants related to telemetry.
 */
public interface ITelemetryConstants {

  /*** EVENTS ****/

  public static final String LICENSE_CONNECTION_TEST_DATA_EVENT_NAME = "xtest.license.connection.test.data";
  /**
   * Every event name here starts with "xtest." and ends in one of four suffixes: ".pressed",
   * ".canceled", ".finished" or ".data".
   */
  public static final String LICENSE_ACTIVATE_PRESSED_EVENT_NAME = "xtest.license.activate.pressed";
  public static final String LICENSE_DEACTIVATE_PRESSED_EVENT_NAME = "xtest.license.deactivate.pressed";

  /**
   * Violation events; VIOLATION_IMPORT_PRESSED and VIOLATION_IMPORT_CANCELED form a pair, so a
   * canceled import is reported as its own event after the pressed one.
   */
  public static final String VIOLATION_IMPORT_PRESSED_EVENT_NAME = "xtest.violation.import.pressed";
  public static final String VIOLATION_IMPORT_CANCELED_EVENT_NAME = "xtest.violation.import.canceled";
  public static final String VIOLATION_SUPPRESS_PRESSED_EVENT_NAME = "xtest.violation.suppress.pressed";
  public static final String VIOLATION_REMOVE_ALL_PRESSED_EVENT_NAME = "xtest.violation.remove.all.pressed";
  public static final String VIOLATION_REMOVE_PRESSED_EVENT_NAME = "xtest.violation.remove.pressed";
  public static final String VIOLATION_GOTO_PRESSED_EVENT_NAME = "xtest.violation.goto.pressed";
  public static final String VIOLATION_SHOW_IN_EDITOR_PRESSED_EVENT_NAME = "xtest.violation.show.in.editor.pressed";
  public static final String VIOLATION_PROFILE_CHANGE_PRESSED_EVENT_NAME = "xtest.violation.profile.change.pressed";
  public static final String VIOLATION_LINK_WITH_EDITOR_PRESSED_EVENT_NAME = "xtest.violation.link.with.editor.pressed";
  public static final String VIOLATION_CONTENTS_CONFIGURE_PRESSED_EVENT_NAME = "xtest.violation.contents.configure.pressed";

  public static final String RULE_DOC_SHOW_PRESSED_EVENT_NAME = "xtest.rule.doc.show.pressed";
  public static final String RULE_DOC_ALL_SHOW_PRESSED_EVENT_NAME = "xtest.rule.doc.all.show.pressed";

  // COVERAGE ANALYSIS
  public static final String COVERAGE_MERGE_DEACTIVATE_PRESSED_EVENT_NAME = "xtest.coverage.merge.deactivate.pressed";
  /**
   * Activate and deactivate are separate event names, not one event with an on/off property.
   */
  public static final String COVERAGE_MERGE_ACTIVATE_PRESSED_EVENT_NAME = "xtest.coverage.merge.activate.pressed";

  /**
   * The values say "import.dtp" and "import.file" without the "from" in the Java names; the value
   * is what is sent.
   */
  public static final String COVERAGE_IMPORT_FROM_DTP_PRESSED_EVENT_NAME = "xtest.coverage.import.dtp.pressed";
  public static final String COVERAGE_IMPORT_FROM_FILE_PRESSED_EVENT_NAME = "xtest.coverage.import.file.pressed";

  public static final String COVERAGE_SORT_PRESSED_EVENT_NAME = "xtest.coverage.sort.pressed";

  /**
   * Finished and canceled are separate names; the metric key COVERAGE_LOAD_RESULTS_TIME spells its
   * value as "results.load" rather than "load.results".
   */
  public static final String COVERAGE_LOAD_FINISHED_EVENT_NAME = "xtest.coverage.load.finished";
  public static final String COVERAGE_LOAD_CANCELED_EVENT_NAME = "xtest.coverage.load.canceled";

  public static final String COVERAGE_TYPE_CHANGE_PRESSED_EVENT_NAME = "xtest.coverage.type.change.pressed";

  public static final String LOCAL_SETTINGS_DIALOG_OPEN_PRESSED_EVENT_NAME = "xtest.local.settings.dialog.open.pressed";
  public static final String LOCAL_SETTINGS_CHANGE_PRESSED_EVENT_NAME = "xtest.local.settings.change.pressed";
  public static final String LOCAL_SETTINGS_EXPORT_PRESSED_EVENT_NAME = "xtest.local.settings.export.pressed";
  public static final String LOCAL_SETTINGS_IMPORT_PRESSED_EVENT_NAME = "xtest.local.settings.import.pressed";

  public static final String TEST_CONFIGURATION_RUN_PRESSED_EVENT_NAME = "xtest.test.configuration.run.pressed";
  public static final String TEST_CONFIGURATION_RUN_CANCELED_EVENT_NAME = "xtest.test.configuration.run.canceled";
  /**
   * The ".data" events carry results in properties and metrics rather than marking a button press.
   */
  public static final String TEST_CONFIGURATION_RUN_DATA_EVENT_NAME = "xtest.test.configuration.run.data";
  public static final String TEST_CONFIGURATION_SELECT_PRESSED_EVENT_NAME = "xtest.test.configuration.select.pressed";

  public static final String DTP_SETTINGS_UPDATE_PRESSED_EVENT_NAME = "xtest.dtp.settings.update.pressed";
  public static final String DTP_CONNECTION_TEST_DATA_EVENT_NAME = "xtest.dtp.connection.test.data";
  public static final String DTP_PROJECT_CONFIGURE_PRESSED_EVENT_NAME = "xtest.dtp.project.configure.pressed";

  public static final String ONLINE_HELP_SHOW_PRESSED_EVENT_NAME = "xtest.online.help.show.pressed";
  public static final String TECHNICAL_SUPPORT_CONTACT_PRESSED_EVENT_NAME = "xtest.technical.support.contact.pressed";
  public static final String TECHNICAL_SUPPORT_ARCHIVE_CREATE_PRESSED_EVENT_NAME = "xtest.technical.support.archive.create.pressed";

  public static final String REPORT_GENERATE_DATA_EVENT_NAME = "xtest.report.generate.data";
  /**
   * Named without the _EVENT_NAME suffix, yet its value follows the ".data" event pattern.
   */
  public static final String REPORT_DTP_PUBLISH_DATA = "xtest.report.dtp.publish.data";
  
  public static final String PREFERENCES_OPEN_PRESSED_EVENT_NAME = "xtest.preferences.open.pressed";
  public static final String VIEW_SHOW_PRESSED_EVENT_NAME = "xtest.view.show.pressed";

  public static final String LICENSE_CHECK_DATA_EVENT_NAME = "xtest.license.check.data";

  /*** EVENT PROPERTIES ***/

  /* properties report always for each event*/
  public static final String XTEST_VERSION_PROPERTY = "xtest.common.version";
  /**
   * TelemetryReporter puts all nine of these common keys into its default properties: the xtest
   * version always, and each of the others only when a value is available. They are merged into
   * every event it sends.
   */
  public static final String JAVA_VERSION_PROPERTY = "xtest.common.java.version";
  public static final String JAVA_VENDOR_PROPERTY = "xtest.common.java.vendor";
  public static final String IDE_ID_PROPERTY = "xtest.common.ide.id";
  public static final String IDE_VERSION_PROPERTY = "xtest.common.ide.version";
  public static final String TOOL_NAME_PROPERTY = "xtest.common.tool.name";
  public static final String TOOL_VERSION_PROPERTY = "xtest.common.tool.version";
  public static final String USER_ID_PROPERTY = "xtest.common.user.id";
  public static final String RUN_FROM_IDE_PROPERTY = "xtest.common.run.from.ide";

  /**
   * Unlike the common keys above, this and the following keys are set per event by the caller.
   */
  public static final String TEST_CONFIGURATION_SELECTION_METHOD_PROPERTY = "xtest.test.configuration.selection.method";
  /* report formats */
  public static final String REPORT_FORMAT_PROPERTY = "xtest.report.format";
  public static final String REPORT_TYPE_PROPERTY = "xtest.report.type";

  /**
   * Has no modifiers, but every field of an interface is implicitly public, static and final, so
   * it behaves like its neighbours.
   */
  String RULE_DOC_ID_PROPERTY = "xtest.rule.doc.id";

  public static final String COVERAGE_SORT_TYPE_PROPERTY = "xtest.coverage.sort.type";
  public static final String COVERAGE_TYPE_ID_PROPERTY = "xtest.coverage.type";
  /**
   * TelemetryReporter sends every property value as a string from JSONObject.wrap(...).toString(),
   * so a Boolean passed here arrives as "true" or "false".
   */
  public static final String CONNECTION_TEST_IS_FAILED_PROPERTY = "xtest.connection.test.is.failed";
  public static final String CONNECTION_TEST_FAIL_REASON_PROPERTY = "xtest.connection.test.fail.reason";

  public static final String VIOLATION_PROFILE_CHANGE_ID_PROPERTY = "xtest.violation.profile.change.id";

  public static final String VIOLATION_IMPORT_TYPE_PROPERTY = "xtest.violation.import.type";
  public static final String VIOLATION_IMPORT_SUPPRESSED_PROPERTY = "xtest.violation.import.suppressed";

  /**
   * "final static" is only a different modifier order; the field is the same kind of constant as
   * the others.
   */
  public final static String VIOLATION_SUPPRESS_TYPE_PROPERTY = "xtest.violation.suppress.type";

  public static final String VIEW_SHOW_NAME_PROPERTY = "xtest.view.show.name";

  //Name of the test configuration.
  public static final String TEST_CONFIG_NAME_PROPERTY = "xtest.test.config.name";
  public static final String TEST_CONFIG_PROTOCOL_PROPERTY = "xtest.test.config.protocol";
  /**
   * TelemetryReporter turns a Map or List value passed under this key into its JSON text.
   */
  public static final String SETUP_PROBLEM_DETAILS_PROPERTY = "xtest.setup.problem.details";
  public static final String STATIC_ANALYSIS_ENABLED_PROPERTY = "xtest.static.analysis.enabled";
  /**
   * Plural "types" is a different key from VIOLATION_SUPPRESS_TYPE_PROPERTY ("type"); both can
   * appear without clashing.
   */
  public static final String VIOLATION_SUPPRESS_TYPES_PROPERTY = "xtest.violation.suppress.types";
  public static final String RULE_VIOLATIONS_PROPERTY = "xtest.rule.violations";
  public static final String RULE_SUPPRESSIONS_PROPERTY = "xtest.rule.suppressions";
  //List of all rules used in static analysis.
  public static final String RULE_IDS_PROPERTY = "xtest.rule.all";
  public static final String EXECUTION_ANALYSIS_ENABLED_PROPERTY = "xtest.execution.analysis.enabled";
  /**
   * License check keys, grouped with the LICENSE_CHECK_DATA event name.
   */
  public static final String LICENSE_CHECK_FIRED_BY_PROPERTY = "xtest.license.check.fired.by";
  public static final String LICENSE_IS_BORROWED_PROPERTY = "xtest.license.is.borrowed";
  public static final String LICENSE_TYPE_PROPERTY = "xtest.license.type";
  public static final String LICENSE_SERVER_VERSION_PROPERTY = "xtest.license.server.version";
  public static final String LICENSE_TOOL_PROPERTY = "xtest.license.tool";
  public static final String LICENSE_FEATURES_PROPERTY = "xtest.license.features";

  /**
   * These short keys have no "xtest." prefix, unlike every top-level key. They suit fields inside
   * a Map value, which TelemetryReporter sends as JSON text under SETUP_PROBLEM_DETAILS_PROPERTY.
   */
  public static final String SETUP_PROBLEM_DETAILS_TYPE_NESTED_PROPERTY = "type";
  public static final String SETUP_PROBLEM_DETAILS_MESSAGE_NESTED_PROPERTY = "message";
  public static final String SETUP_PROBLEM_DETAILS_SEVERITY_NESTED_PROPERTY = "severity";
  public static final String SETUP_PROBLEM_DETAILS_TOTAL_ERRORS_NESTED_PROPERTY = "total.errors";

  /*** EVENT METRICS ***/

  // COMMON METRICS  for events
  public static final String VIOLATION_SUPPRESS_COUNT = "xtest.violation.suppress.count";
  /**
   * Metric keys index the Map<String, Double> passed to reportEvent. They are handed to trackEvent
   * unchanged and, unlike properties, are not merged with any defaults.
   */
  public static final String VIOLATION_REMOVE_COUNT = "xtest.violation.remove.count";
  public static final String COVERAGE_LOAD_RESULTS_TIME = "xtest.coverage.results.load.time";
  public static final String LOCAL_SETTINGS_ADDITIONAL_COUNT = "xtest.local.settings.additional.count";
  public static final String REPORT_GENERATE_TIME = "xtest.report.generate.time";

  public static final String AUTHOR_COUNT = "xtest.author.count";
  public static final String REPOSITORY_COUNT = "xtest.repository.count";
  public static final String METRIC_COUNT = "xtest.metric.count";
  public static final String FILE_COUNT = "xtest.file.count";
  public static final String PROJECT_COUNT = "xtest.project.count";
  public static final String SOURCE_LINE_COUNT = "xtest.source.line.count";
  //Count of setup problems reported for a given setup during static analysis.
  public static final String SETUP_PROBLEM_COUNT = "xtest.setup.problem.count";
  //Time of static analysis completion.
  public static final String STATIC_ANALYSIS_TIME = "xtest.static.analysis.time";
  public static final String VIOLATION_COUNT = "xtest.violation.count";
  /**
   * "suppression.count" is a different key from VIOLATION_SUPPRESS_COUNT ("suppress.count").
   */
  public static final String VIOLATION_SUPPRESSION_COUNT = "xtest.violation.suppression.count";
  public static final String RULE_COUNT = "xtest.rule.count";
  //Time of execution analysis completion.
  public static final String EXECUTION_ANALYSIS_TIME = "xtest.execution.analysis.time";

  public static enum CoverageSortType {
    /**
     * Each constant carries a readable string that differs from its name(), e.g.
     * COVERAGE_DESCENDING.sortType is "coverage descending", not "COVERAGE_DESCENDING". The
     * explicit static is redundant because nested enums are implicitly static.
     */
    NAME_ASCENDING("name ascending"), NAME_DESCENDING("name descending"), COVERAGE_ASCENDING("coverage ascending"), COVERAGE_DESCENDING("coverage descending");

    /**
     * Public final, so callers read the string directly; it is set once by the constructor.
     */
    public final String sortType;

    CoverageSortType(String name) {
      sortType = name;
    }
  }

  public enum ReportType {
    STATIC_UNIT("static/unit"),
    METRICS("metrics"),
    COVERAGE("coverage"),
    MLEARNING("machine learning");

    /**
     * Strings may hold a slash or a space, e.g. STATIC_UNIT gives "static/unit" and MLEARNING
     * gives "machine learning".
     */
    public final String typeName;

    ReportType(String typeName) {
      this.typeName = typeName;
    }
  }

}
