package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.results.api.IGoalsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of reports history manager which support history of tasks
 * resolving given Goals.
 *
 * 
 */
public class GoalsReportsHistoryManager extends AbstractReportsHistoryManager {
  /** Colors for tasks categories */
  private static final String[] _COLORS = {
    GRAPH_COLOR_GREEN,
    GRAPH_COLOR_BLUE,
    GRAPH_COLOR_YELLOW,
    GRAPH_COLOR_GRAY,
    GRAPH_COLOR_ORANGE
  };

  /**
   * Creates goals history manager initialized with provided data provider and
   * goals info.
   * @param dataProvider History data provider
   * @param goalsInfo Goals for which history should be created
   */
  public GoalsReportsHistoryManager( IReportsHistoryDataProvider dataProvider,
      IGoalsInfo goalsInfo )
  {
    // Only active goals that can be found among all goals are graphed, in active-id order.
    this( dataProvider, getActiveGoals( goalsInfo ) );
  }

  /**
   * Creates goals history manager initialized with provided data provider and
   * goals.
   * @param dataProvider History data provider
   * @param aGoals Goals for which history should be created
   */
  public GoalsReportsHistoryManager( IReportsHistoryDataProvider dataProvider,
    IGoalsInfo.IGoal [] aGoals )
  {
    super(
      dataProvider,
      new ReportsHistoryGraph[] {
        createGraph( dataProvider, aGoals )
      }
    );
  }

  /**
   * Extracts active goals information from <code>GoalsInfo</code> instance
   * @param goalsInfo <code>GoalsInfo</code> instance used during generating reports
   * @return goals info used to generate reports
   */
  private static IGoalsInfo.IGoal[] getActiveGoals( IGoalsInfo goalsInfo ) {
    // When two goals share an identifier the later one wins.
    IGoalsInfo.IGoal[] aGoals = goalsInfo.getAllGoals();
    Map<String, IGoalsInfo.IGoal> goalsById = new HashMap<String, IGoalsInfo.IGoal>();
    for ( IGoalsInfo.IGoal goal : aGoals ) {
      goalsById.put( goal.getIdentifier(), goal );
    }
    List<IGoalsInfo.IGoal> activeGoals = new ArrayList<IGoalsInfo.IGoal>();
    for ( String sActiveGoalId : goalsInfo.getActiveGoalIds() ) {
      IGoalsInfo.IGoal goal = goalsById.get( sActiveGoalId );
      if ( null == goal ) {
        // An active id with no matching goal is logged and left out, so the graph can have fewer
        // categories than active ids.
        Logger.getLogger().warn( "Can not get goal for id: " + sActiveGoalId );
      } else {
        activeGoals.add( goal );
      }
    }
    return activeGoals.toArray(  new IGoalsInfo.IGoal[activeGoals.size()] );
  }

  private static ReportsHistoryGraph createGraph(
    IReportsHistoryDataProvider dataProvider,
    IGoalsInfo.IGoal [] aGoals )
  {
    String sXTitle = Messages.DATE_LABEL;
    String sYTitle = Messages.TASKS_LABEL;
    String sYTitle2 = Messages.TOTAL_TASKS_LABEL;
    int secondAxisSeriesAmount = 1;

    List<String> categories = new ArrayList<String>();
    List<String> categoriesNames = new ArrayList<String>();
    List<String> categoriesColors = new ArrayList<String>();
    for ( int i = 0; i < aGoals.length; i++ ) {
      // Category ids get the "gl_" prefix to match the keys GoalsHistoryData.fill adds.
      categories.add( GOAL_CATEGORY_PREFIX + aGoals[i].getIdentifier() );
      categoriesNames.add( aGoals[i].getName() );
      // Colors cycle every five goals, so the sixth goal is green again. Red is not in the cycle;
      // it is kept for the total series.
      categoriesColors.add( _COLORS[i % _COLORS.length] );
    }
    List<HistoryCategoryData> historyCategories =
        new ArrayList<HistoryCategoryData>();
    int categoriesCount = categories.size();
    for ( int i = 0; i < categoriesCount; i++ ) {
      historyCategories.add( new HistoryCategoryData(
          categories.get( i ),
          categoriesNames.get( i ),
          categoriesColors.get( i ),
          i ) );
    }
    // The total is always appended last, at position categoriesCount, so it is the single series
    // on the second axis.
    historyCategories.add( new HistoryCategoryData(
        TOTAL_TASKS_CATEGORY,
        Messages.TOTAL_LABEL,
        GRAPH_COLOR_RED,
        categoriesCount ) );
    final ReportsHistoryGraph goalsGraph = new ReportsHistoryGraph(
      GOALS_GRAPH_ID,
      sXTitle,
      sYTitle,
      sYTitle2,
      secondAxisSeriesAmount,
      historyCategories.toArray(
          new HistoryCategoryData[historyCategories.size()] ),
      dataProvider.getDataComputer()
    );

    return goalsGraph;
  }
}
