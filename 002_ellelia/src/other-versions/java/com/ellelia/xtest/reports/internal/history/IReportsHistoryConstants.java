package com.ellelia.xtest.reports.internal.history;

/**
 * Constants related to reports history.
 * 
 *
 */
public interface IReportsHistoryConstants {
  
  //~----------------------- COLORS CONSTANTS ---------------------------------
  String GRAPH_COLOR_ORANGE = "orange"; //$NON-NLS-1$
  String GRAPH_COLOR_RED    = "red"; //$NON-NLS-1$
  String GRAPH_COLOR_BLUE   = "blue"; //$NON-NLS-1$
  String GRAPH_COLOR_GREEN  = "green"; //$NON-NLS-1$
  String GRAPH_COLOR_GRAY   = "gray"; //$NON-NLS-1$
  String GRAPH_COLOR_YELLOW = "yellow"; //$NON-NLS-1$

  //~------------------------ AUTHORS CONSTANTS -------------------------------
  String AUTHORS     = "authors"; //$NON-NLS-1$
  String CATEGORIES  = "categories"; //$NON-NLS-1$
  
  //~----------------------- GENERIC CONSTANTS --------------------------------
  String TIME_PROPERTY = "start_time"; //$NON-NLS-1$
  String VERSION_PROPERTY = "ver"; //$NON-NLS-1$
  
  /**
   * This older form has no zone; HISTORY_DATE_FORMAT adds the Z offset.
   */
  String HISTORY_DATE_FORMAT_9 = "yy-MM-dd(HH-mm-ss)"; //$NON-NLS-1$
  String HISTORY_DATE_FORMAT = "yy-MM-dd(HH-mm-ss)Z"; //$NON-NLS-1$
  /**
   * This is also the default display and comparison format of AccumulativeDateToIntDataComputer.
   */
  String SHORT_HISTORY_DATE_FORMAT = "MM-dd-yy"; //$NON-NLS-1$

  //~------------------------ TEST CASES CONSTANTS -----------------------------
  String TESTCASES_GRAPH_ID   = "tc"; //$NON-NLS-1$
  String TOTAL_TESTCASES      = "total_testcases"; //$NON-NLS-1$
  String PASSED_TESTCASES     = "passed_testcases"; //$NON-NLS-1$
  String FAILED_TESTCASES     = "failed_testcases"; //$NON-NLS-1$
  String ERROR_TESTCASES      = "error_testcases"; //$NON-NLS-1$

  //~------------------------ EXECUTION TASKS CONSTANTS ------------------------
  String EXEC_TASKS_GRAPH_ID = "tsks"; //$NON-NLS-1$
  String PROBLEMS            = "problems"; //$NON-NLS-1$
  String UNVER_EXCEPTIONS    = "unver_exceptions"; //$NON-NLS-1$
  String UNVER_FAILURES      = "unver_failures"; //$NON-NLS-1$
  String AUTOMATIC_ASSERTS   = "automatic_asserts"; //$NON-NLS-1$
  String INSURE_PROBLEMS     = "insure_problems"; //$NON-NLS-1$
  String FUNCTIONAL_PROBLEMS = "func_problems"; //$NON-NLS-1$
  
  //~------------------------ CHECKED LINES CONSTANTS --------------------------
  String CHECKED_LINES_GRAPH_ID = "lns"; //$NON-NLS-1$
  String TOTAL_LINES            = "total_lines"; //$NON-NLS-1$
  String TESTED_LINES           = "tested_lines"; //$NON-NLS-1$
  String TOTAL_ERRORS           = "total_errors"; //$NON-NLS-1$
  
  //~------------------------ GOALS CONSTANTS --------------------------
  String GOALS_GRAPH_ID = "gls"; //$NON-NLS-1$
  /**
   * The category key for the total, used by both fill and the goals graph.
   */
  String TOTAL_TASKS_CATEGORY = "total"; //$NON-NLS-1$
  /**
   * This is joined with a goal identifier to make its category, so the two must stay in step.
   */
  String GOAL_CATEGORY_PREFIX = "gl_"; //$NON-NLS-1$
  
  //~--------------------- REPORTS HISTORY TYPES CONSTANTS --------------------
  String STANDARD_HISTORY        = "standard"; //$NON-NLS-1$
  String EXECUTION_HISTORY       = "execution"; //$NON-NLS-1$
  String COVERAGE_HISTORY        = "coverage"; //$NON-NLS-1$
  String GOALS_HISTORY      = "goals"; //$NON-NLS-1$
  String FUNCTIONAL_TESTS_HISTORY = "functional"; //$NON-NLS-1$
  String CODE_REVIEW_HISTORY     = "codereview"; //$NON-NLS-1$
  String STATISTICS_HISTORY      = "statistics"; //$NON-NLS-1$
  
  /**
   * The list order differs from the order in which the constants are declared; FUNCTIONAL comes
   * before GOALS.
   */
  String[] ALL_REPORTS_HISTORY_TYPES = new String[] { STANDARD_HISTORY,
                                                      EXECUTION_HISTORY,
                                                      COVERAGE_HISTORY,
                                                      FUNCTIONAL_TESTS_HISTORY, 
                                                      GOALS_HISTORY, 
                                                      CODE_REVIEW_HISTORY,
                                                      STATISTICS_HISTORY };  //$NON-NLS-1$
 
  //~------------------------ COVERAGE CONSTANTS -----------------------------
  String COVERAGE_GRAPH_ID = "cvg"; //$NON-NLS-1$

  String TOTAL_LINES_PREFIX = "tot_"; //$NON-NLS-1$
  String COVERED_LINES_PREFIX = "num_"; //$NON-NLS-1$
  String PERCENTAGE_PREFIX = "val_"; //$NON-NLS-1$
  /**
   * The same ";" separator is hard-coded in GoalsHistoryData.
   */
  String COVERAGE_SEPARATOR = ";"; //$NON-NLS-1$
}
