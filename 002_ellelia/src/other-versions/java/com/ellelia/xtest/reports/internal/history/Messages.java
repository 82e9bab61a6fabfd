/*
 * Supplies the localized label strings used by the history graphs. The static initializer runs
 * once, when the class loads and before any field is read, and passes this class to
 * NLS.initMessages. The public static String fields have no initializer here, so they stay null
 * unless that call assigns them.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Class loading messages for this package.
 * 
 *
 */
public final class Messages extends NLS{
  
  static {
    NLS.initMessages( Messages.class );
  }
  
  /**
   * Only the static fields are used, so no instance is ever created.
   */
  private Messages(){}
  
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
   * createGraph reads these four labels for the axis titles and for the name of the total
   * category.
   */
  public static String DATE_LABEL;
  public static String TASKS_LABEL;
  public static String TOTAL_TASKS_LABEL;
  public static String TOTAL_LABEL;
  
  public static String CVG_GRAPH_TOTAL_LINES_LABEL;
  public static String CVG_GRAPH_COVERED_LINES_LABEL;
  public static String CVG_GRAPH_PERCENTAGE_LABEL;
  public static String COVERAGE_GRAPH_LINES_LABEL;
  
}
