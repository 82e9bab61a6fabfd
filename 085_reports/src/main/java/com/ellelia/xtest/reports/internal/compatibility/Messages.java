/*
 * Supplies report text as public static String fields on one class that subclasses NLS and cannot
 * be instantiated. Loading happens once, when the class is first initialized: the static block
 * hands Messages.class to NLS.initMessages, and then the five severity labels are filled from
 * USeverity. Readers take a field directly, for example Messages.RES_PARAMETER_TOTAL, with no
 * lookup call. The non-final fields have no initializer, so each holds null until initMessages or
 * other code assigns it. Because they are public and not final, any later assignment is seen by
 * every reader.
 */
package com.ellelia.xtest.reports.internal.compatibility;

import com.ellelia.xtest.common.USeverity;
import com.ellelia.xtest.common.nls.NLS;

/**
 * Final, with a private constructor, so it is reached only through its static fields; it adds no
 * methods and extends NLS to use its static initMessages.
 */
public final class Messages extends NLS {

  // ----------------------------
  // Static initializer
  // ----------------------------
  private Messages() {
    // do not instantiate this class
  }

  static { // load messages
    // Java runs static blocks and static field initializers in source order, so this call runs
    // before the RES_PARAMETER_SEVERITY_n fields below are assigned, and during it those five
    // still read null. Fields declared with no initializer are not touched again afterwards, so
    // any value set on them here persists. Adding an initializer such as = null to a field
    // declared below would make it run after this block and overwrite what was set.
    NLS.initMessages(Messages.class);
  }

  /**
   * initMessages receives only the Class object, so whatever it sets can be reached only through
   * this class's own members. Keep each field public, static and non-final, and treat its name as
   * part of that link; renaming a field is not a purely local change.
   */
  public static String RES_PARAMETER_BUILD_ERRORS;
  public static String RES_PARAMETER_METRICS;
  public static String RES_TASKS_BY_AUTHOR;
  public static String RES_BACK_TO_TOP;
  public static String RES_PARAMETER_CODEREVIEW;
  public static String RES_PARAMETER_UNDEFINED_AUTHORS;
  public static String RES_PARAMETER_UNMATCHED_PATHS;
  public static String RES_PARAMETER_CODING_STANDARDS;
  public static String RES_PARAMETER_SUPPRESSIONS;
  public static String RES_PARAMETER_PUSH_BUTTON_INFO;
  public static String RES_PARAMETER_REASON;
  public static String RES_PARAMETER_RUN_TIME;
  public static String RES_PARAMETER_OS;
  public static String RES_PARAMETER_REPORTIMNG_SYSTEM;
  public static String RES_PARAMETER_PARASOFT;
  public static String RES_PARAMETER_COVERAGE;
  public static String RES_PARAMETER_NO_TEST_CASES_GENERATED;
  public static String RES_PARAMETER_TEST_CASES_PER_AUTHOR;
  public static String RES_PARAMETER_NEW_TEST_CASES;
  public static String RES_PARAMETER_TEST_FILES;
  public static String RES_PARAMETER_CHECKED_FILES;
  public static String RES_PARAMETER_SUPPRESSED;
  public static String RES_PARAMETER_DATE;
  public static String RES_PARAMETER_NO_EXECUTABLE_LINES;
  public static String RES_PARAMETER_EXECUTABLE_LINES;
  public static String RES_PARAMETER_NOT_AVAILABLE;
  public static String RES_PARAMETER_RESOURCES;
  public static String RES_PARAMETER_SYMBOLS;
  public static String RES_PARAMETER_BY;
  public static String RES_PARAMETER_COVERAGE_SUMMARY;
  public static String RES_PARAMETER_DETAILED_COVERAGE_REPORT;
  public static String RES_PARAMETER_STANDARDS_TESTED_FILES_DETAILS;
  public static String RES_PARAMETER_EXECUTED_TESTS_DETAILS;
  public static String RES_PARAMETER_EXPAND_ALL;
  public static String RES_PARAMETER_COLLAPSE_ALL;
  public static String RES_PARAMETER_TOTAL_TASKS;
  public static String RES_PARAMETER_TOTAL_CHANGES;
  public static String RES_PARAMETER_RECOMMENDED_TASKS_TO_ACCOMPLISH;
  /**
   * Each field here is independent of the others; nothing in this class derives one value from
   * another.
   */
  public static String RES_PARAMETER_IMPUTS_OUTPUTS;
  public static String RES_PARAMETER_VERIFIED_BY;
  public static String RES_PARAMETER_TEST_CASE;
  /**
   * The _LOWERCASE fields sit beside a base field of the same stem, such as
   * RES_PARAMETER_TEST_CASES; they are separate values, so changing one leaves the other as it is.
   */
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
  public static String RES_PARAMETER_PROJECT_NAME;
  public static String RES_PARAMETER_TASKS;
  public static String RES_PARAMETER_CHANGES;
  public static String RES_PARAMETER_TASKS_LOWERCASE;
  public static String RES_PARAMETER_TASK_LOWERCASE;
  public static String RES_PARAMETER_SUPP;
  public static String RES_PARAMETER_PER;
  public static String RES_PARAMETER_FILES;
  public static String RES_PARAMETER_CHECKED;
  public static String RES_PARAMETER_LINES;
  public static String RES_PARAMETER_TOTAL;
  /**
   * This severity heading is a non-final field set along with the rest; only the five numbered
   * labels below it are final and filled separately.
   */
  public static String RES_PARAMETER_SEVERITY;

  /**
   * These five come from USeverity.getSeverityLabel for levels 1 through 5 and are evaluated once,
   * during class initialization and after the static block. Because they are the result of a
   * method call, they are not compile-time constants and are not inlined elsewhere, so readers see
   * whatever USeverity returns at run time. Another level would need its own field here.
   */
  public static final String RES_PARAMETER_SEVERITY_1 = USeverity.getSeverityLabel(1);
  public static final String RES_PARAMETER_SEVERITY_2 = USeverity.getSeverityLabel(2);
  public static final String RES_PARAMETER_SEVERITY_3 = USeverity.getSeverityLabel(3);
  public static final String RES_PARAMETER_SEVERITY_4 = USeverity.getSeverityLabel(4);
  public static final String RES_PARAMETER_SEVERITY_5 = USeverity.getSeverityLabel(5);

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
  public static String RES_NO_METRICS;
  public static String RES_PARAMETER_TCM_REPORT;
  public static String RES_PARAMETER_TCM_MANAGER_REPORT;
  public static String RES_PARAMETER_THROWS_EXCEPTION;
  public static String RES_PARAMETER_VIOLATION_POINT;
  public static String RES_PARAMETER_VIOLATION_CAUSE;
  public static String RES_PARAMETER_CALL_FROM_UNKNOWN_SOURCE;
  public static String RES_PARAMETER_GOALS;
  public static String RES_PARAMETER_GOAL_NAME;
  public static String RES_PARAMETER_RECOMMENDED;
  public static String RES_PARAMETER_RECOMMENDED_TASKS;
  public static String RES_PARAMETER_CRITICAL_DATA_FLOW;
  public static String RES_PARAMETER_BUG_DETECTIVE_LEGEND;
  public static String RES_PARAMETER_ACCOMPLISH_ALL_TASKS;
  public static String RES_PARAMETER_DONT_PERFORM_TASKS;
  public static String RES_PARAMETER_GOAL_NO_MORE_THAN;
  public static String RES_PARAMETER_GOAL_BY;
  public static String RES_PARAMETER_GOAL_NO;
  public static String RES_PARAMETER_GOAL_CS_VIOLATIONS;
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
  public static String RES_PARAMETER_TEST_EXECUTION_LOWERCASE;
  public static String RES_PARAMETER_TEST_GENERATION_LOWERCASE;
  public static String RES_PARAMETER_CODING_STANDARDS_LOWERCASE;
  public static String RES_PARAMETER_TEST;
  public static String RES_PARAMETER_DOCUMENT_FOR_FRAMES;
  public static String RES_PARAMETER_IF_YOU_SEE_MESSAGE;
  public static String RES_PARAMETER_TEST_EXECUTION_COVERAGE_REPORT;
  public static String RES_PARAMETER_TEST_EXECUTION_COVERAGE_REPORT_MENU;
  public static String RES_PARAMETER_TEST_EXECUTION_COVERAGE_REPORT_UPPERCASE;
  public static String RES_PARAMETER_PLEASU_USE_FRAME;
  /**
   * The LINES_COVERED_PART fields are held as separate pieces that nothing in this class joins
   * together; the order they are shown in is set by the code that reads them, and another piece
   * needs another field.
   */
  public static String RES_PARAMETER_LINES_COVERED_PART1;
  public static String RES_PARAMETER_LINES_COVERED_PART2_1;
  public static String RES_PARAMETER_LINES_COVERED_PART2_2;
  public static String RES_PARAMETER_LINES_COVERED_PART2_2_2;
  public static String RES_PARAMETER_LINES_COVERED_PART2_3;
  public static String RES_PARAMETER_EXECUTED_TEST_CASES;
  public static String RES_PARAMETER_PASSED_TEST_CASES;
  public static String RES_PARAMETER_ERROR_TEST_CASES;
  public static String RES_PARAMETER_FAILED_TEST_CASES;
  public static String RES_PARAMETER_PASSED_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_ERROR_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_FAILED_TEST_CASES_LOWERCASE;
  public static String RES_PARAMETER_TOTAL_TEST_CASES;
  public static String RES_PARAMETER_TEST_PROJECT_NAME;
  public static String RES_PARAMETER_REVIEW_UNIT_TEST_OUTCOMES;
  public static String RES_PARAMETER_TEST_PROJECT_NAME_DESC;
  public static String RES_PARAMETER_CREATED_REVIEWS;
  public static String RES_PARAMETER_NEW_REVIEWS;
  public static String RES_PARAMETER_PENDING_REVIEWS;
  public static String RES_PARAMETER_PENDING_ISSUES;
  public static String RES_PARAMETER_MONITOR_REVIEWS;
  public static String RES_PARAMETER_CR_CREATED;
  public static String RES_PARAMETER_CR_NEW;
  public static String RES_PARAMETER_CR_PENDING_REVIEWS;
  public static String RES_PARAMETER_CR_PENDING_ISSUES;
  public static String RES_PARAMETER_CR_MONITORED;
  public static String RES_PARAMETER_FUNCTIONAL_TESTS;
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
   * RES_PARAMETER_NAME2 is a field apart from RES_PARAMETER_NAME; each holds its own value and
   * neither is derived from the other.
   */
  public static String RES_PARAMETER_NAME2;
  public static String RES_PARAMETER_SUCCEEDED;
  public static String RES_PARAMETER_DETAILED_ERROR_MESSAGE;
  public static String RES_PARAMETER_DETAILED_ERROR_MESSAGE_LOWERCASE;
  public static String RES_PARAMETER_MESSAGE;
  public static String RES_PARAMETER_TRAFFIC_LOG;
  public static String RES_PARAMETER_REQUEST;
  public static String RES_PARAMETER_RESPONSE;
  public static String RES_PARAMETER_EXECUTION_TIME;
  public static String RES_PARAMETER_TRAFFIC_VIEWER;
  public static String RES_PARAMETER_VIEW_TRAFFIC;
  public static String RES_PARAMETER_TEST_TRAFFIC;
  /**
   * Separate from RES_PARAMETER_NOT_AVAILABLE; each is set on its own, so editing one does not
   * change the other.
   */
  public static String RES_PARAMETER_RESULT_NA;
  public static String RES_PARAMETER_MEMORY_LEAK_SUMMARY;
  public static String RES_ALLOCATION_STACK_TRACE;
  public static String RES_DEALLOCATION_STACK_TRACE;
  public static String RES_PARAMETER_RESULTS_FROM;
  public static String RES_PARAMETER_ACTIVE_RULES;
  public static String RES_PARAMETER_ELLIPSIS;
  public static String RES_PARAMETER_REVISION;
  public static String RES_PARAMETER_COMMENT;
  public static String RES_PARAMETER_SCREENSHOT_VIEWER;
  public static String RES_PARAMETER_SCREENSHOTS;
  /**
   * Field prefixes vary, for example RES_, RES_PARAMETER_ and COV_, but every field is declared
   * and loaded the same way through the one static block.
   */
  public static String COV_API_COVERAGE;
  public static String COV_COVERABLE_RESOURCE;
  public static String COV_COVERAGE_LOWER;
  public static String COV_SUCCESS_TOTAL;
  public static String COV_SECURITY_ISSUES;
  public static String RES_PARAMETER_API_SECURITY_ISSUES;
  public static String RES_PARAMETER_ISSUE;
  public static String RES_PARAMETER_CWE;
  public static String RES_PARAMETER_OWASP;
  public static String RES_PARAMETER_GENERAL;
  public static String RES_PARAMETER_SECURITY_FINDINGS;
  public static String RES_PARAMETER_NO_SECURITY_ISSUES_FOUND;
  public static String RES_PARAMETER_CONFIDENCE;
  public static String RES_PARAMETER_HIGH;
  public static String RES_PARAMETER_MEDIUM;
  public static String RES_PARAMETER_LOW;
  public static String RES_PARAMETER_INFORMATION;
  public static String RES_PARAMETER_RISK_LEVEL;
  public static String RES_PARAMETER_CWE_GRID_MSG;
  public static String RES_PARAMETER_INSTANCE;
  public static String RES_PARAMETER_INSTANCES;
  public static String RES_BACK_TO_SECURITY;
  public static String RES_PARAMETER_DESCRIPTION;
  public static String RES_PARAMETER_SOLUTION;
  public static String RES_PARAMETER_REFERENCE;
  public static String RES_INSTANCE_URL;
  public static String RES_PARAMETER_METHOD;
  public static String RES_PARAMETER_PARAMETER;
  public static String RES_PARAMETER_ATTACK;
  public static String RES_PARAMETER_EVIDENCE;
  public static String RES_PARAMETER_ASSOCIATED_TEST;
  /**
   * New entries go in as plain public static String fields with no initializer, for the reason
   * given at the static block; since none of them has an initializer, their order in the class
   * does not affect initialization.
   */
  public static String RES_PARAMETER_OTHER_INFORMATION;
}
