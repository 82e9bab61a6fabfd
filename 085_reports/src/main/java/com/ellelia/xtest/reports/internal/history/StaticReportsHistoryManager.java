/*
 * Builds the history manager for one line-count graph with id "lns", which plots total lines,
 * tested lines and total errors over dates. createGraph is called from the constructor argument
 * list, so the graph array exists before the superclass constructor runs. Only the total_errors
 * category is marked as supported for old-authors data.
 */
package com.ellelia.xtest.reports.internal.history;

/**
 * Creates graphs which contains data about used lines of code.
 */
public class StaticReportsHistoryManager extends AbstractReportsHistoryManager {

  private static final HistoryCategoryData[] CHECKED_LINES_GRAPH_CATEGORIES = {
      new HistoryCategoryData("total_lines", Messages.CHECKED_LINES_GRAPH_TOTAL_LINES_LABEL, "blue", 0),
      new HistoryCategoryData("tested_lines", Messages.CHECKED_LINES_GRAPH_CHECKED_LINES_LABEL, "green", 1),
      new HistoryCategoryData("total_errors", Messages.CHECKED_LINES_GRAPH_TASKS_LABEL, "red", 2, 0)};

  private static final String[] OLD_AUTHORS_GRAPH_CATEGORIES = {"total_errors"};

  public StaticReportsHistoryManager(IReportsHistoryDataProvider dataProvider) {
    super(dataProvider, new ReportsHistoryGraph[]{createGraph(dataProvider)});
  }

  private static ReportsHistoryGraph createGraph(IReportsHistoryDataProvider dataProvider) {
    // Takes the label of the last category, total_errors, as this axis title, so reordering the
    // category table changes the title.
    final String yTitle = CHECKED_LINES_GRAPH_CATEGORIES[CHECKED_LINES_GRAPH_CATEGORIES.length - 1].getLabel();
    ReportsHistoryGraph checkedLinesGraph = new ReportsHistoryGraph("lns", CHECKED_LINES_GRAPH_CATEGORIES, dataProvider.getDataComputer(),
        Messages.GRAPH_DATE_LABEL, Messages.CHECKED_LINES_GRAPH_LINES_LABEL,
        yTitle, 1,
        Messages.GRAPH_DATE_LABEL,
        Messages.TOTAL_TASKS_GRAPH_TASKS_LABEL, null, 0);
    checkedLinesGraph.setOldAuthorsSupportedCategories(OLD_AUTHORS_GRAPH_CATEGORIES);
    return checkedLinesGraph;
  }
}
