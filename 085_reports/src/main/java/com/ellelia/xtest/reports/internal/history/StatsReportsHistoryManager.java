/*
 * Builds a history manager from caller-supplied graph descriptions. Each StatisticsGraphData
 * becomes one ReportsHistoryGraph that uses the data provider's computer. The graphs are made in a
 * static helper because they must exist before the superclass constructor call.
 */
package com.ellelia.xtest.reports.internal.history;

/**
 * Creates statistics graphs from the given graph data.
 */
public class StatsReportsHistoryManager extends AbstractReportsHistoryManager {

  public StatsReportsHistoryManager(
      IReportsHistoryDataProvider dataProvider,
      StatisticsGraphData[] aProfileGraphs) {
    super(dataProvider, createGraphs(dataProvider, aProfileGraphs));
  }

  private static ReportsHistoryGraph[] createGraphs(IReportsHistoryDataProvider oDataProvider, StatisticsGraphData[] aProfileGraphs) {
    // Makes one graph per description, in the same order; an empty array gives a manager with no
    // graphs.
    ReportsHistoryGraph aResult[] = new ReportsHistoryGraph[aProfileGraphs.length];
    for(int i = 0; i < aProfileGraphs.length; i++) {
      aResult[i] = aProfileGraphs[i].createGraph(oDataProvider);
    }
    return aResult;
  }

  /**
   * Data for single graph creation.
   */
  public final static class StatisticsGraphData {

    private final String _sGraphId;
    private final HistoryCategoryData[] _aStatsCategories;
    private final String _sYTitle;

    public StatisticsGraphData(String sGraphId, HistoryCategoryData[] aStatsCategories, String sYTitle) {
      _sGraphId = sGraphId;
      _aStatsCategories = aStatsCategories;
      _sYTitle = sYTitle;
    }

    /**
     * The outer class can call this even though it is private, because members of a nested class
     * are visible within the enclosing class. The date label is used as the x-axis title.
     */
    private ReportsHistoryGraph createGraph(IReportsHistoryDataProvider oDataProvider) {
      ReportsHistoryGraph statisticsGraph = new ReportsHistoryGraph(_sGraphId,
          Messages.GRAPH_DATE_LABEL, _sYTitle, _aStatsCategories, oDataProvider.getDataComputer());
      return statisticsGraph;
    }
  }
}
