/*
 * Holds the localized labels and axis titles for the history graphs as public static strings. None
 * of them is assigned in this class, so their values come from the NLS initialization, and callers
 * read the fields directly.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {
  static{
    // This runs once at class load, so the call happens before any caller can read a label.
    NLS.initMessages(Messages.class);
  }
  
  public static String GRAPH_DATE_LABEL;
  public static String TASKS_GRAPH_TASKS_LABEL;
  public static String TOTAL_TASKS_GRAPH_TASKS_LABEL;
  public static String TESTCASES_GRAPH_TOTAL_TEST_CASES_LABEL;
  public static String TESTCASES_GRAPH_PASSED_TEST_CASES_LABEL;
  public static String TESTCASES_GRAPH_FAILED_TEST_CASES_LABEL;
  public static String TESTCASES_GRAPH_ERROR_TEST_CASES_LABEL;
  public static String CHECKED_LINES_GRAPH_TOTAL_LINES_LABEL;
  public static String CHECKED_LINES_GRAPH_CHECKED_LINES_LABEL;
  public static String CHECKED_LINES_GRAPH_TASKS_LABEL;
  public static String CHECKED_LINES_GRAPH_LINES_LABEL;
  
  /**
   * These are the category names and axis titles, including separate titles for the per-author
   * graph.
   */
  public static String CodeReviewReportsHistoryManager_PendingIssuesCategory;
  public static String CodeReviewReportsHistoryManager_PendingReviewsCategory;
  public static String CodeReviewReportsHistoryManager_MonitoredTasksCategory;
  public static String CodeReviewReportsHistoryManager_YTitle1;
  public static String CodeReviewReportsHistoryManager_YTitle2;
  public static String CodeReviewReportsHistoryManager_YTitle1Authors;
  public static String CodeReviewReportsHistoryManager_YTitle2Authors;
  
  public static String DATE_LABEL;
  public static String TASKS_LABEL;
  public static String TOTAL_TASKS_LABEL;
  public static String TOTAL_LABEL;

  //coverage graphs
  public static String CVG_GRAPH_TOTAL_LINES_LABEL;
  public static String CVG_GRAPH_COVERED_LINES_LABEL;
  public static String CVG_GRAPH_PERCENTAGE_LABEL;
  public static String COVERAGE_GRAPH_LINES_LABEL;
  
  /**
   * The private constructor keeps this class a holder of static labels only.
   */
  private Messages() {
  }
}
