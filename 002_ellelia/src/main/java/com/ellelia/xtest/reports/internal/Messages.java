/*
 * Holds the report text as public static String fields that other code reads directly as
 * Messages.NAME. When the class is first initialized, its static block hands the class object to
 * initMessages, inherited from NLS. The non-final fields have no initializers, and nothing else in
 * this class assigns them, so they stay null unless that call or some other code sets them. The
 * five severity labels are the exception: they are final and get their values from
 * USeverity.getSeverityLabel during the same class initialization, after the static block has run.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.USeverity;
import com.ellelia.xtest.common.nls.NLS;

/**
 * A number of message strings used in reports.
 */
public final class Messages extends NLS
{
  static { initMessages(Messages.class); }

  /**
   * The private constructor and the final class together allow no instances and no subclasses, so
   * all state lives in the static fields, with one copy per loaded class.
   */
  private Messages() {}

  /**
   * Like every non-final field here, this has no initializer on purpose. Java runs static
   * initializers in the order they appear in the source, and the static block comes first. An
   * initializer added here would therefore run after initMessages and replace whatever value that
   * call had set.
   */
  public static String TEST_CONFIGURATION_ORIGIN;
  public static String GENERATED_REPORT;
  public static String INCLUDE_REPORTS;
  public static String RES_PARAMETER_VENDOR;
  public static String RES_PARAMETER_BUILD_ERRORS;
  public static String RES_PARAMETER_TEST_PARAMETERS;
  public static String RES_PARAMETER_METRICS;

  public static String RES_FINDINGS_BY_AUTHOR;
  public static String RES_BACK_TO_TOP;

  public static String RES_PARAMETER_METRIC_NAME;
  public static String RES_PARAMETER_METRIC_NUMBER_OF_ITEMS;
  public static String RES_PARAMETER_METRIC_AVERAGE;
  public static String RES_PARAMETER_METRIC_STD_DEVIATION;
  public static String RES_PARAMETER_METRIC_MAXIMUM;
  public static String RES_PARAMETER_METRIC_MINIMUM;

  public static String RES_PARAMETER_CODEREVIEW;
  public static String RES_PARAMETER_UNDEFINED_AUTHORS;
  public static String RES_PARAMETER_UNMATCHED_PATHS;
  public static String RES_PARAMETER_CODING_STANDARDS;
  public static String RES_PARAMETER_SUPPRESSIONS;

  public static String RES_PARAMETER_PUSH_BUTTON_INFO;

  // user notations report strings
  public static String RES_PARAMETER_REASON;

  /**
   * The spelling of each field name, such as REPORTIMNG below, is part of the name that every
   * caller writes out, so renaming a field changes its public name.
   */
  public static String RES_PARAMETER_OS;
  public static String RES_PARAMETER_REPORTIMNG_SYSTEM;
  public static String RES_PARAMETER_PARASOFT;

  public static String RES_PARAMETER_COVERAGE;
  public static String RES_PARAMETER_COVERAGE_HEADER;

  // test generation strings
  public static String RES_PARAMETER_NO_TEST_CASES_GENERATED;
  public static String RES_PARAMETER_TEST_CASES_PER_AUTHOR;
  public static String RES_PARAMETER_NEW_TEST_CASES;
  public static String RES_PARAMETER_TEST_FILES;
  public static String RES_PARAMETER_CHECKED_FILES;
  public static String RES_PARAMETER_SUPPRESSED;
  public static String RES_PARAMETER_DATE;

  // test execution strings
  public static String RES_PARAMETER_NO_EXECUTABLE_LINES;
  public static String RES_PARAMETER_EXECUTABLE_LINES;
  public static String RES_PARAMETER_NOT_AVAILABLE;
  public static String RES_PARAMETER_RESOURCES;
  public static String RES_PARAMETER_SYMBOLS;
  public static String RES_PARAMETER_BY;
  public static String RES_PARAMETER_COVERAGE_SUMMARY;
  public static String RES_PARAMETER_DETAILED_COVERAGE_REPORT;
  public static String RES_PARAMETER_UNKNOWN_TOTAL_COVERAGE;
  public static String RES_PARAMETER_STANDARDS_TESTED_FILES_DETAILS;
  public static String RES_PARAMETER_EXECUTED_TESTS_DETAILS;
  public static String RES_PARAMETER_EXPAND_ALL;
  public static String RES_PARAMETER_COLLAPSE_ALL;

  // coding standards strings
  public static String RES_PARAMETER_TOTAL_FINDINGS;
  /**
   * Several entries in this block come in both a capitalized and a LOWERCASE form, for example the
   * TEST_CASE fields. These are separate fields, each set on its own, and changing one has no
   * effect on the other.
   */
  public static String RES_PARAMETER_TOTAL_CHANGES;
  public static String RES_PARAMETER_RECOMMENDED_FINDINGS_TO_ACCOMPLISH;
  public static String RES_PARAMETER_IMPUTS_OUTPUTS;
  public static String RES_PARAMETER_VERIFIED_BY;
  public static String RES_PARAMETER_TEST_CASE;
  public static String RES_PARAMETER_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_TEST_CASE_LOWERCASE;
  public static String RES_PARAMETER_CAUSED_BY;
  public static String RES_PARAMETER_TOTAL_RECOMMENDED;
  public static String RES_PARAMETER_TOTAL_RECOMMENDED_NO_INITIAL_SLASH;
  public static String RES_PARAMETER_DELTA_TOTAL;

  public static String RES_PARAMETER_AUTHOR;
  public static String RES_PARAMETER_UNVERIFIED_OUTCOME_DISTRIBUTIONS;

  public static String RES_PARAMETER_TEST_GENERATION;
  public static String RES_PARAMETER_TEST_EXECUTION;
  public static String RES_PARAMETER_MODULE;
  public static String RES_PARAMETER_FINDINGS;
  public static String RES_PARAMETER_CHANGES;
  public static String RES_PARAMETER_FINDINGS_LOWERCASE;
  public static String RES_PARAMETER_FINDING_LOWERCASE;
  public static String RES_PARAMETER_SUPP;
  public static String RES_PARAMETER_PER;
  public static String RES_PARAMETER_FILES;
  public static String RES_PARAMETER_CHECKED;
  public static String RES_PARAMETER_LINES;
  public static String RES_PARAMETER_TOTAL;
  public static String RES_PARAMETER_SEVERITY;
  /**
   * Calling getSeverityLabel(1) is not a constant expression, so this field is not a compile-time
   * constant and is not inlined into other classes. Any read goes through Messages at run time,
   * which initializes the class first, static block included.
   */
  public static final String RES_PARAMETER_SEVERITY_1 = USeverity.getSeverityLabel(1);
  /**
   * This and the next three fields repeat the pattern for severities 2 through 5. In source order
   * they run after the static block, so they see whatever state initMessages left behind.
   */
  public static final String RES_PARAMETER_SEVERITY_2 = USeverity.getSeverityLabel(2);
  public static final String RES_PARAMETER_SEVERITY_3 = USeverity.getSeverityLabel(3);
  public static final String RES_PARAMETER_SEVERITY_4 = USeverity.getSeverityLabel(4);
  /**
   * The severity labels stop at 5. A label for any other severity value must be built elsewhere or
   * added here as a new final field.
   */
  public static final String RES_PARAMETER_SEVERITY_5 = USeverity.getSeverityLabel(5);
  /**
   * Declarations return to the non-final, uninitialized form after the severity block.
   */
  public static String RES_PARAMETER_CATEGORY;
  public static String RES_PARAMETER_QFIX;
  public static String RES_PARAMETER_UNVERIFIED_OUTCOMES;
  public static String RES_PARAMETER_PERCENTAGE;
  public static String RES_PARAMETER_PROBLEMS;
  public static String RES_PARAMETER_UNVERIFIED;
  public static String RES_PARAMETER_EXCEPTIONS_FAILURES;
  public static String RES_PARAMETER_OUTCOMES;
  public static String RES_PARAMETER_TESTED;
  public static String RES_PARAMETER_TESTS;
  public static String RES_PARAMETER_CLASSES;
  public static String RES_PARAMETER_TEST_CASES;

  public static String RES_PARAMETER_EXECUTED;
  public static String RES_PARAMETER_METHODS;

  public static String RES_PARAMETER_DISTRIBUTION_TOTAL;
  public static String RES_PARAMETER_DISTRIBUTION_RECOMMENDED;
  public static String RES_PARAMETER_BY_CATEGORY;
  public static String RES_PARAMETER_BY_SEVERITY;

  public static String RES_PARAMETER_UNKNOWN;
  public static String RES_PARAMETER_NO_RESOURCES_FOUND;

  public static String RES_PARAMETER_REPORT;
  public static String RES_PARAMETER_PATH_ELEMENT_ANNOTATION;
  public static String RES_PARAMETER_VIOLATION_POINT;
  public static String RES_PARAMETER_VIOLATION_CAUSE;
  public static String RES_PARAMETER_CALL_FROM_UNKNOWN_SOURCE;

  public static String RES_PARAMETER_GOALS;
  public static String RES_PARAMETER_GOAL_NAME;
  public static String RES_PARAMETER_RECOMMENDED;
  public static String RES_PARAMETER_RECOMMENDED_FINDINGS;
  public static String RES_PARAMETER_BUG_DETECTIVE_LEGEND;
  public static String RES_PARAMETER_ACCOMPLISH_ALL_FINDINGS;
  public static String RES_PARAMETER_DONT_PERFORM_FINDINGS;
  public static String RES_PARAMETER_GOAL_NO_MORE_THAN;
  public static String RES_PARAMETER_GOAL_BY;
  public static String RES_PARAMETER_GOAL_NO;
  public static String RES_PARAMETER_ACCOMPLISH_ALL;
  public static String RES_PARAMETER_DONT_PERFORM;
  public static String RES_PARAMETER_GOAL;
  public static String RES_PARAMETER_TOTAL_LOWERCASE;
  public static String RES_PARAMETER_ERROR;

  public static String RES_PARAMETER_INVALID_SYMBOLS_DURING_ESTIMATION;
  public static String RES_PARAMETER_NOT_SUPPORTED_SYMBOLS_DURING_ESTIMATION;
  public static String RES_PARAMETER_LEGEND;
  public static String RES_PARAMETER_CONTEXT;

  public static String RES_PARAMETER_NO_ESTIMABLE_CONTEXT;

  /**
   * Markers: general.
   */
  public static String RES_PARAMETER_TEST_EXECUTION_LOWERCASE;
  /**
   * These lowercase markers are separate fields from the capitalized TEST_EXECUTION,
   * TEST_GENERATION and CODING_STANDARDS entries above, so each pair is filled independently.
   */
  public static String RES_PARAMETER_TEST_GENERATION_LOWERCASE;
  public static String RES_PARAMETER_CODING_STANDARDS_LOWERCASE;

  /**
   * Markers: framed test execution coverage report.
   */
  public static String RES_PARAMETER_TEST;
  /**
   * This group belongs to the framed coverage report. The REPORT, REPORT_MENU and REPORT_UPPERCASE
   * variants are three independent fields, not derived from one another.
   */
  public static String RES_PARAMETER_DOCUMENT_FOR_FRAMES;
  public static String RES_PARAMETER_IF_YOU_SEE_MESSAGE;
  public static String RES_PARAMETER_TEST_EXECUTION_COVERAGE_REPORT;
  public static String RES_PARAMETER_TEST_EXECUTION_COVERAGE_REPORT_MENU;
  public static String RES_PARAMETER_TEST_EXECUTION_COVERAGE_REPORT_UPPERCASE; 
  public static String RES_PARAMETER_PLEASU_USE_FRAME;
  
  /**
   * PART1, PART2_1, PART2_2, PART2_2_2 and PART2_3 are five unrelated fields as far as this class
   * is concerned. Nothing here joins them or checks that they are all set.
   */
  public static String RES_PARAMETER_LINES_COVERED_PART1;
  public static String RES_PARAMETER_LINES_COVERED_PART2_1;
  public static String RES_PARAMETER_LINES_COVERED_PART2_2;
  public static String RES_PARAMETER_LINES_COVERED_PART2_2_2;
  public static String RES_PARAMETER_LINES_COVERED_PART2_3;

  public static String RES_PARAMETER_EXECUTED_TEST_CASES;
  public static String RES_PARAMETER_PASSED_TEST_CASES;
  public static String RES_PARAMETER_FAILED_TEST_CASES;
  public static String RES_PARAMETER_PASSED_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_INCOMPLETE_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_FAILED_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_TOTAL_TEST_CASES;

  /**
   * Markers: review and unit test results.
   */
  public static String RES_PARAMETER_REVIEW_UNIT_TEST_OUTCOMES;
  public static String RES_PARAMETER_TEST_MODULE_DESC;

  /**
   * Markers: CTP.
   */
  public static String RES_PARAMETER_CREATED_REVIEWS;
  /**
   * This group and the CR group below have matching shapes: created, new, pending reviews, pending
   * issues and a monitoring entry. They are still distinct fields, so keeping them consistent is
   * up to whoever assigns them.
   */
  public static String RES_PARAMETER_NEW_REVIEWS;
  public static String RES_PARAMETER_PENDING_REVIEWS;
  public static String RES_PARAMETER_PENDING_ISSUES;
  public static String RES_PARAMETER_MONITOR_REVIEWS;

  /**
   * Markers: CR.
   */
  public static String RES_PARAMETER_CR_CREATED;
  public static String RES_PARAMETER_CR_NEW;
  public static String RES_PARAMETER_CR_PENDING_REVIEWS;
  public static String RES_PARAMETER_CR_PENDING_ISSUES;
  public static String RES_PARAMETER_CR_MONITORED;

  /**
   * Markers: functional testing
   */
  public static String RES_PARAMETER_FUNCTIONAL_TESTS;
  /**
   * The functional testing group is the largest block, covering test, action and asset summaries,
   * error messages and traffic.
   */
  public static String RES_PARAMETER_FUNCTIONAL_TESTS_LOWERCASE;
  public static String RES_PARAMETER_CHANGE_IMPACTS_LOWERCASE;
  public static String RES_PARAMETER_PROVISIONING_ACTIONS;
  public static String RES_PARAMETER_CHANGE_IMPACT;
  public static String RES_PARAMETER_TEST_SUITE_SUMMARY;
  public static String RES_PARAMETER_ACTION_SUITE_SUMMARY;
  public static String RES_PARAMETER_ASSET_SUMMARY;
  public static String RES_PARAMETER_NAME;
  public static String RES_PARAMETER_IMPACTED;
  public static String RES_PARAMETER_ERRORS;
  public static String RES_PARAMETER_FAILED_TESTS;
  public static String RES_PARAMETER_CHANGED_TESTS;
  public static String RES_PARAMETER_SUCCESSFUL_TESTS;
  public static String RES_PARAMETER_UNCHANGED_TESTS;
  public static String RES_PARAMETER_TOTAL_TESTS;
  public static String RES_PARAMETER_TOTAL_ASSETS;
  public static String RES_PARAMETER_SUCCESS_PERCENT;
  public static String RES_PARAMETER_IMPACT_PERCENT;
  /**
   * NAME2 is its own field, separate from RES_PARAMETER_NAME above, and the two may hold different
   * text.
   */
  public static String RES_PARAMETER_NAME2;
  public static String RES_PARAMETER_SUCCEEDED;
  public static String RES_PARAMETER_DETAILED_ERROR_MESSAGE;
  public static String RES_PARAMETER_DETAILED_ERROR_MESSAGE_LOWERCASE;
  public static String RES_PARAMETER_MESSAGE;
  public static String RES_PARAMETER_REQUEST;
  public static String RES_PARAMETER_RESPONSE;
  public static String RES_PARAMETER_EXECUTION_TIME;
  public static String RES_PARAMETER_TRAFFIC_REPORT;
  public static String RES_PARAMETER_VIEW_TRAFFIC;  
  public static String RES_PARAMETER_TEST_TRAFFIC;  
  public static String RES_PARAMETER_RESULT_NA;

  /**
   * The memory leak and stack trace entries have no group marker of their own.
   * RES_ALLOCATION_STACK_TRACE and RES_DEALLOCATION_STACK_TRACE also drop the PARAMETER part of
   * the prefix that the other names use.
   */
  public static String RES_PARAMETER_MEMORY_LEAK_SUMMARY;
  public static String RES_ALLOCATION_STACK_TRACE;
  public static String RES_DEALLOCATION_STACK_TRACE;
  
  public static String RES_PARAMETER_BUILD_ID;
  public static String RES_PARAMETER_RESULTS_FROM;
  public static String RES_PARAMETER_ACTIVE_RULES;
  public static String RES_PARAMETER_ELLIPSIS;
  public static String RES_PARAMETER_REVISION;
  public static String RES_PARAMETER_COMMENT;
  
  public static String RES_PARAMETER_SCREENSHOT_VIEWER;
  public static String RES_PARAMETER_SCREENSHOTS;

  /**
   * The COV_ prefix sets these four apart from the RES_ names. Callers must use these names
   * exactly as written.
   */
  public static String COV_API_COVERAGE;
  public static String COV_COVERABLE_RESOURCE;
  public static String COV_COVERAGE_LOWER;
  public static String COV_SUCCESS_TOTAL;

  public static String RES_NO_METRICS;
  public static String RES_PARAMETER_NO_RESULTS;

  /**
   * There are eight DETAILS entries. The SUMMARY group below has only seven, because API_COVERAGE
   * appears only here. Code that pairs the two groups by section has no summary text for API
   * coverage.
   */
  public static String RES_PARAMETER_DETAILS_STATIC_ANALYSIS;
  public static String RES_PARAMETER_DETAILS_FUNCTIONAL_TESTS;
  public static String RES_PARAMETER_DETAILS_CODEREVIEW;
  public static String RES_PARAMETER_DETAILS_TEST_GENERATION;
  public static String RES_PARAMETER_DETAILS_TEST_EXECUTION;
  public static String RES_PARAMETER_DETAILS_CHANGE_IMPACTS;
  public static String RES_PARAMETER_DETAILS_PROVISIONING_ACTIONS;
  public static String RES_PARAMETER_DETAILS_API_COVERAGE;

  /**
   * Session summary fields, covering identity and timing, tag, project and statistics counts.
   */
  public static String RES_PARAMETER_SESSION_SUMMARY;
  public static String RES_PARAMETER_TEST_ID;
  public static String RES_PARAMETER_STARTED;
  public static String RES_PARAMETER_PERFORMED_ON;
  public static String RES_PARAMETER_SESSION_TAG;
  public static String RES_PARAMETER_PROJECT;
  public static String RES_PARAMETER_STATISTICS;
  public static String RES_PARAMETER_NUM_OF_FINDINGS;
  public static String RES_PARAMETER_TEST_FAILURES;
  public static String RES_PARAMETER_SERVICE_DEFINITIONS_NOT_PROVIDED;
  
  /**
   * The summaries follow the same order as the DETAILS group, from static analysis through
   * provisioning actions.
   */
  public static String RES_PARAMETER_SUMMARY_STATIC_ANALYSIS;
  public static String RES_PARAMETER_SUMMARY_FUNCTIONAL_TESTS;
  public static String RES_PARAMETER_SUMMARY_CODEREVIEW;
  public static String RES_PARAMETER_SUMMARY_TEST_GENERATION;
  public static String RES_PARAMETER_SUMMARY_TEST_EXECUTION;
  public static String RES_PARAMETER_SUMMARY_CHANGE_IMPACTS;
  public static String RES_PARAMETER_SUMMARY_PROVISIONING_ACTIONS;

  /**
   * Like the other non-final fields, this one is public and mutable. Any class can reassign it at
   * run time, and since there is one copy per loaded class, every later reader sees the change.
   */
  public static String RES_ERROR_REPORT;

}
