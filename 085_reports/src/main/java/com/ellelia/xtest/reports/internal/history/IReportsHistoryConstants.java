package com.ellelia.xtest.reports.internal.history;

/**
 * Constant values used by reports history.
 *
 */
public interface IReportsHistoryConstants {

  /** Color for tasks */
  static final String GRAPH_COLOR_ORANGE = "orange";

  /** Color for tasks */
  static final String GRAPH_COLOR_RED = "red";

  /** Color for tasks */
  static final String GRAPH_COLOR_BLUE = "blue";

  /** Color for tasks */
  static final String GRAPH_COLOR_GREEN = "green";

  /** Color for tasks */
  static final String GRAPH_COLOR_GRAY = "gray";

  /** Color for tasks */
  static final String GRAPH_COLOR_YELLOW = "yellow";

  /** Element's name for a set of authors history data. */
  static final String AUTHORS = "authors";

  /** Element's name for a set of categories history data. */
  static final String CATEGORIES = "categories";

  /** Property name of report generation time in a report history log. */
  static final String TIME_PROPERTY = "start_time";

  /** Property name of report version in a report history log. */
  static final String VERSION_PROPERTY = "ver";

  /** Format of time until second. */
  static final String HISTORY_DATE_FORMAT_9 = "yy-MM-dd(HH-mm-ss)";

  /** Format of time until second, with time zone. */
  static final String HISTORY_DATE_FORMAT = HISTORY_DATE_FORMAT_9 + "Z";

  /** Short date format. */
  static final String SHORT_HISTORY_DATE_FORMAT = "MM-dd-yy";


  //Test Cases Graph History Data
  static final String TESTCASES_GRAPH_ID = "tc";
  /**
   * These ids must match the categories the tasks graph reads from history files; renaming one
   * would orphan stored history.
   */
  static final String TOTAL_TESTCASES = "total_testcases";
  static final String PASSED_TESTCASES = "passed_testcases";
  static final String FAILED_TESTCASES = "failed_testcases";
  static final String ERROR_TESTCASES = "error_testcases";

  //Task Graph History Data
  static final String EXEC_TASKS_GRAPH_ID = "tsks";
  /**
   * Older history uses these ids; ExecutionReportsHistoryManager passes four of them as old
   * supported categories.
   */
  static final String PROBLEMS = "problems";
  static final String UNVER_EXCEPTIONS = "unver_exceptions";
  static final String UNVER_FAILURES = "unver_failures";
  static final String AUTOMATIC_ASSERTS = "automatic_asserts";
  static final String INSURE_PROBLEMS = "insure_problems";
  static final String FUNCTIONAL_PROBLEMS = "func_problems";

  //Code Coverage Graph History Data
  static final String CHECKED_LINES_GRAPH_ID = "lns";
  static final String TOTAL_LINES = "total_lines";
  static final String TESTED_LINES = "tested_lines";
  static final String TOTAL_ERRORS = "total_errors";

  //Code Review Graph History Data
  static final String CODE_REVIEW_GRAPH_ID = "cr";
  static final String PENDING_REVIEWS = "pending_reviews";
  static final String PENDING_ISSUES = "pending_issues";
  static final String MONITORED = "monitored";
  
  //Goals History Data
  static final String GOALS_GRAPH_ID = "gls";
  /**
   * GoalsHistoryData.fill writes "total" as a literal, so this value must stay equal to it.
   */
  static final String TOTAL_TASKS_CATEGORY = "total";
  /**
   * GoalsHistoryData.fill writes "gl_" as a literal, so changing this prefix breaks the match
   * between stored values and graph categories.
   */
  static final String GOAL_CATEGORY_PREFIX = "gl_";

  /** Standard reports history type ( <code>standard</code>) */
  static final String STANDARD_HISTORY = "standard";
  /** Execution reports history type ( <code>execution</code>) */
  static final String EXECUTION_HISTORY = "execution";
  /** Coverage reports history type ( <code>coverage</code>) */
  static final String COVERAGE_HISTORY = "coverage";
  /** Goals reports history type (<code>goals</code>) */
  static final String GOALS_HISTORY = "goals";
  /** Functional tests reports history type ( <code>functional</code>) */
  static final String FUNCTIONAL_TESTS_HISTORY = "functional";
  /** Code review reports history type ( <code>codereview</code>) */
  static final String CODE_REVIEW_HISTORY = "codereview";
  /** Statistics reports history type ( <code>statistics</code>) */
  static final String STATISTICS_HISTORY = "statistics";

  /**
   * Set of all supported formats for reports history.
   */
  static final String[] ALL_REPORTS_HISTORY_TYPES = {
    STANDARD_HISTORY,
    EXECUTION_HISTORY,
    COVERAGE_HISTORY,
    FUNCTIONAL_TESTS_HISTORY,
    GOALS_HISTORY,
    CODE_REVIEW_HISTORY,
    STATISTICS_HISTORY};

  //Coverage Graph History Data
  static final String COVERAGE_GRAPH_ID = "cvg";
  /** Field's prefix for Total Lines field (<code>tot_</code>) */
  static final String TOTAL_LINES_PREFIX = "tot_";
  /** Field's prefix for Covered Lines field (<code>num_</code>) */
  static final String COVERED_LINES_PREFIX = "num_";
  /** Field's prefix for Percentage field (<code>val_</code>) */
  static final String PERCENTAGE_PREFIX = "val_";
  /**
   * Fields separator ( <code>;</code> ).
   */
  static final String COVERAGE_SEPARATOR = ";";

}
