/*
 * Builds the history manager for execution reports from two graphs handed to the base class: an
 * executed-tasks graph and a test-case graph. Each enabled root category group becomes one
 * tasks-graph category whose color and data positions come from its place in the given list, so
 * the list order fixes the series order. The test-case graph has three series (total, passed,
 * failed), or four with error when the error flag is set. Both graphs take their data computer
 * from the same data provider.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.results.api.IExecutionCategoryGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of reports history manager which supports history of executed tasks, statistics on executed test cases and summary of failed and
 * error unit tests functional tests.
 *
 */
public class ExecutionReportsHistoryManager extends AbstractReportsHistoryManager {

  /* Categories for graph of test cases history */
  private static final HistoryCategoryData[] _TESTCASES_HISTORY_CATEGORIES = {
    new HistoryCategoryData(
      TOTAL_TESTCASES,
      Messages.TESTCASES_GRAPH_TOTAL_TEST_CASES_LABEL,
      GRAPH_COLOR_GRAY,
      0
    ),
    new HistoryCategoryData(
      PASSED_TESTCASES,
      Messages.TESTCASES_GRAPH_PASSED_TEST_CASES_LABEL,
      GRAPH_COLOR_GREEN,
      1
    ),
    new HistoryCategoryData(
      FAILED_TESTCASES,
      Messages.TESTCASES_GRAPH_FAILED_TEST_CASES_LABEL,
      GRAPH_COLOR_RED,
      2
    )
  };

  /* Data categories for graphs (with error) */
  private static final HistoryCategoryData[] _TESTCASES_HISTORY_CATEGORIES_WITH_ERROR = {
      new HistoryCategoryData(
          TOTAL_TESTCASES, Messages.TESTCASES_GRAPH_TOTAL_TEST_CASES_LABEL, GRAPH_COLOR_GRAY, 0),
      new HistoryCategoryData(
          PASSED_TESTCASES, Messages.TESTCASES_GRAPH_PASSED_TEST_CASES_LABEL, GRAPH_COLOR_GREEN, 1),
      new HistoryCategoryData(
          FAILED_TESTCASES, Messages.TESTCASES_GRAPH_FAILED_TEST_CASES_LABEL, GRAPH_COLOR_RED, 2),
      new HistoryCategoryData(
          ERROR_TESTCASES, Messages.TESTCASES_GRAPH_ERROR_TEST_CASES_LABEL, GRAPH_COLOR_YELLOW, 3)
  };

  /** Old history categories for backward compatibility */
  private static final String[] _OLD_AUTHORS_TASKS_HISTORY_CATEGORIES = {
    UNVER_EXCEPTIONS,
    UNVER_FAILURES,
    PROBLEMS,
    AUTOMATIC_ASSERTS };

  /** Colors for tasks categories */
  private static final String[] _COLORS = {
    GRAPH_COLOR_GRAY,
    GRAPH_COLOR_GREEN,
    GRAPH_COLOR_RED,
    GRAPH_COLOR_ORANGE,
    GRAPH_COLOR_BLUE,
    GRAPH_COLOR_YELLOW
  };

  /**
   * Creates execution reports history manager.
   */
  public ExecutionReportsHistoryManager ( IReportsHistoryDataProvider dataProvider, List<IExecutionCategoryGroup> enabledRootCategories, boolean bErrorType ) {
    // The tasks graph comes first in the array and the test-case graph second; the category map is
    // built from the same list the tasks graph iterates, so each enabled group finds its own
    // entry.
    super(
      dataProvider,
      new ReportsHistoryGraph[] {
        createExecutionTasksGraph( dataProvider, getExecutionTasksHistoryCategoriesMap( enabledRootCategories ), _OLD_AUTHORS_TASKS_HISTORY_CATEGORIES, enabledRootCategories ),
        bErrorType ? createTestCasesGraphWithError( dataProvider ):createTestCasesGraph( dataProvider )
      }
    );
  }


  /**
   * Creates graph of test cases history
   */
  static ReportsHistoryGraph createTestCasesGraph( IReportsHistoryDataProvider dataProvider ) {
    // The last category (failed) titles the second Y axis, and 1 is passed as the second-axis
    // series count to match.
    String sYTitle2 = _TESTCASES_HISTORY_CATEGORIES[_TESTCASES_HISTORY_CATEGORIES.length - 1].getLabel();

    final ReportsHistoryGraph testCasesGraph = new ReportsHistoryGraph(
      TESTCASES_GRAPH_ID,
      Messages.GRAPH_DATE_LABEL,
      Messages.TESTCASES_GRAPH_TOTAL_TEST_CASES_LABEL,
      sYTitle2,
      1,
      _TESTCASES_HISTORY_CATEGORIES,
      dataProvider.getDataComputer()
    );

    return testCasesGraph;
  }

  /**
   * Creates graph of test cases(with error type) history
   */
  private static ReportsHistoryGraph createTestCasesGraphWithError( IReportsHistoryDataProvider dataProvider ) {
    // The first two categories (total, passed) go on the first axis title and the rest on the
    // second.
    int secondAxisSeriesAmount = 2;

    StringBuffer sYTitle1 = new StringBuffer();
    StringBuffer sYTitle2 = new StringBuffer();

    for ( int i=0; i < _TESTCASES_HISTORY_CATEGORIES_WITH_ERROR.length; ++i ) {
      // Tracing the four categories: i=0 gives the total label, i=1 appends " / " and the passed
      // label, i=2 starts the second title with the failed label, and i=3 appends " / " and the
      // error label.
      if ( i < secondAxisSeriesAmount ) {
          if ( i > 0 ) {
              sYTitle1.append( " / " );
          }
          sYTitle1.append( _TESTCASES_HISTORY_CATEGORIES_WITH_ERROR[i].getLabel() );
      } else {
          // Comparing with the split index, not zero, keeps a separator off the front of the
          // second title.
          if ( i > secondAxisSeriesAmount ) {
              sYTitle2.append( " / " );
          }
          sYTitle2.append( _TESTCASES_HISTORY_CATEGORIES_WITH_ERROR[i].getLabel() );
      }
    }

    final ReportsHistoryGraph testCasesGraph = new ReportsHistoryGraph(
        TESTCASES_GRAPH_ID,
        Messages.GRAPH_DATE_LABEL,
        sYTitle1.toString(),
        sYTitle2.toString(),
        secondAxisSeriesAmount,
        _TESTCASES_HISTORY_CATEGORIES_WITH_ERROR,
        dataProvider.getDataComputer()
    );

    return testCasesGraph;
  }

  /**
   * Creates graph of history of executed tasks.
   * @param aOldAuthorsHistoryCategories Old history categories for backward compatibility.
   */
  static ReportsHistoryGraph createExecutionTasksGraph( IReportsHistoryDataProvider dataProvider,
                                                        Map<String, HistoryCategoryData> historyCategoriesMap,
                                                        String[] aOldAuthorsHistoryCategories,
                                                        List<IExecutionCategoryGroup> enabledRootCategories) {
    // Create history categories
    List<HistoryCategoryData> historyCategories = new ArrayList<HistoryCategoryData>();
    for (Iterator<IExecutionCategoryGroup> enabledRootCategoriesIter = enabledRootCategories.iterator(); enabledRootCategoriesIter.hasNext();) {
      IExecutionCategoryGroup rootCategory = enabledRootCategoriesIter.next();
      String sCategoryId = rootCategory.getCategoryGroupId();

      // Groups with no map entry are skipped, so the graph holds only categories that have history
      // data.
      HistoryCategoryData data = historyCategoriesMap.get(sCategoryId);
      if (data == null) {
        continue;
      }
      // Categories keep the order of the enabled list. If two groups share an id, the map keeps
      // only the later entry and it is added once per occurrence.
      historyCategories.add(data);
    }

    HistoryCategoryData[] aCategories = historyCategories.toArray( new HistoryCategoryData[historyCategories.size()] );

    // Determine y2 axis title and series amount

    String sYTitle2 = null;
    int secondAxisSeriesAmount = 0;

    // A second axis is used only when there are at least two categories. With three, the third
    // label titles it and the count is 1; with zero or one, the title stays null and the count is
    // 0.
    if ( aCategories.length > 1 ) {
      sYTitle2 = aCategories[aCategories.length - 1].getLabel();
      secondAxisSeriesAmount = 1;
    }

    final ReportsHistoryGraph tasksGraph = new ReportsHistoryGraph(
      EXEC_TASKS_GRAPH_ID,
      Messages.GRAPH_DATE_LABEL,
      Messages.TASKS_GRAPH_TASKS_LABEL,
      sYTitle2,
      secondAxisSeriesAmount,
      aCategories,
      dataProvider.getDataComputer()
    );

    // The old category ids are registered so history stored under those names is still accepted by
    // the graph.
    if ( aOldAuthorsHistoryCategories != null ) {
      tasksGraph.setOldAuthorsSupportedCategories( aOldAuthorsHistoryCategories );
    }

    return tasksGraph;
  }

  /**
   * Builds one category per root group, keyed by group id, with the short label as its display
   * text.
   */
  private static Map<String, HistoryCategoryData> getExecutionTasksHistoryCategoriesMap(List<IExecutionCategoryGroup> enabledRootCategories) {
    int i = 0;
    Map<String, HistoryCategoryData> executionHistoryCategoriesMap = new HashMap<String, HistoryCategoryData>();
    for (Iterator<IExecutionCategoryGroup> rootCategoriesIter = enabledRootCategories.iterator(); rootCategoriesIter.hasNext();) {
      IExecutionCategoryGroup category = rootCategoriesIter.next();
      // The index serves as both the summary and the authors data position, and colors cycle every
      // six entries. For example, the seventh group (i=6) is gray again, like the first.
      executionHistoryCategoriesMap.put(category.getCategoryGroupId(), new HistoryCategoryData(category.getCategoryGroupId(), category.getShortLabel(), _COLORS[i % _COLORS.length], i, i));
      i++;
    }
    return executionHistoryCategoriesMap;
  }

}
