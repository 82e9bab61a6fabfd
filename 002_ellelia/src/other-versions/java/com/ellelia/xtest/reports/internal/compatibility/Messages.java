/*
 * Keeps the report text strings as public static String fields that callers read directly, with no
 * lookup method. When the class is first initialized, the static block passes Messages.class to
 * the inherited initMessages and then fills the five final severity fields from
 * USeverity.getSeverityLabel for levels 1 through 5. Java runs that block once per class loader,
 * so every reader shares one set of values, and the private constructor leaves static field access
 * as the only way to use the class.
 */
package com.ellelia.xtest.reports.internal.compatibility;

import com.ellelia.xtest.common.USeverity;
import com.ellelia.xtest.common.nls.NLS;

/**
 * This class and its parent combine to separate all the translated strings from
 * the body of the code.
 */
public final class Messages extends NLS {

  /**
   * None of these non-final fields has an initializer or is assigned anywhere in this class, so
   * each stays null until initMessages in the static block sets it; a field left unset reads as
   * null, and string concatenation with it yields the text "null". Because the fields are public
   * and mutable, an assignment anywhere else changes the string for every reader in the same class
   * loader.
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

  /**
   * Blank lines only group the declarations in the source; the code in this class handles every
   * field the same way, whatever group it sits in.
   */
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
  public static String RES_PARAMETER_IMPUTS_OUTPUTS;
  public static String RES_PARAMETER_VERIFIED_BY;
  public static String RES_PARAMETER_TEST_CASE;
  /**
   * Upper and lower case variants, such as the test case pairs, are separate fields with their own
   * values; nothing in this class derives one from another, so changing one leaves its twin as it
   * was.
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
  public static String RES_PARAMETER_SEVERITY;
  /**
   * These five are blank finals: Java requires the static block to assign each exactly once before
   * initialization ends, which is why they are set there rather than given a value here, and
   * nothing can reassign them afterwards. Since their values come from a method call they are not
   * compile-time constants, so other classes read them at run time instead of copying them in when
   * compiled, and that read triggers initialization of Messages.
   */
  public static final String RES_PARAMETER_SEVERITY_1;
  public static final String RES_PARAMETER_SEVERITY_2;
  public static final String RES_PARAMETER_SEVERITY_3;
  public static final String RES_PARAMETER_SEVERITY_4;
  public static final String RES_PARAMETER_SEVERITY_5;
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
  /**
   * Names like this one lack the PARAMETER part of the prefix, yet they are declared and
   * initialized exactly like the fields around them.
   */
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
   * The covered-lines text is split over five fields, PART1, PART2_1, PART2_2, PART2_2_2 and
   * PART2_3; this class joins none of them, so each part is read and placed on its own.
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
   * NAME2 is a separate field from NAME, with its own independent value; neither is derived from
   * the other here.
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

  //Strings for coverage reports:
  public static String COV_API_COVERAGE;
  /**
   * The COV_ prefix starts a separate naming group, but the static block does nothing different
   * for these fields than for the RES_ ones before them.
   */
  public static String COV_COVERABLE_RESOURCE;
  public static String COV_COVERAGE_LOWER; 
  public static String COV_SUCCESS_TOTAL;

  static {
    // This call comes first in the block, so the severity assignments below run only after it
    // returns. If it throws, or any later step throws, class initialization fails with
    // ExceptionInInitializerError and every later use of Messages in that class loader fails with
    // NoClassDefFoundError.
    initMessages( Messages.class );
    // severity labels are resolved after the messages are loaded
    RES_PARAMETER_SEVERITY_1 = USeverity.getSeverityLabel( 1 );
    // Each call passes a level from 1 to 5 and stores the result in the field with the same
    // suffix, so level 3 goes into RES_PARAMETER_SEVERITY_3; a level outside that range has no
    // field here, and whatever label getSeverityLabel returns, even null, is kept for the life of
    // the class.
    RES_PARAMETER_SEVERITY_2 = USeverity.getSeverityLabel( 2 );
    RES_PARAMETER_SEVERITY_3 = USeverity.getSeverityLabel( 3 );
    RES_PARAMETER_SEVERITY_4 = USeverity.getSeverityLabel( 4 );
    RES_PARAMETER_SEVERITY_5 = USeverity.getSeverityLabel( 5 );
  }

  /* This class will not be instantiated directly */
  private Messages() {
  }

}
