/*
 * Builds the one goals graph that the base history manager works with. The IGoalsInfo constructor
 * first resolves the active goal ids to goal objects. It then chains to the array constructor,
 * which hands a single ReportsHistoryGraph to the superclass. Each goal becomes a category keyed
 * by GOAL_CATEGORY_PREFIX plus its identifier, the same keys GoalsHistoryData.fill writes values
 * under. A total-tasks category always comes last.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.results.api.IGoalsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports history manager that provides functionality for generating goals history based on IGoalsInfo.
 * 
 *
 */
public class GoalsReportsHistoryManager extends AbstractReportsHistoryManager {

  /**
   * Goal i gets _COLORS[i % 5], so the sixth goal (i = 5) wraps back to green. Red is left out of
   * this palette because the total category uses it.
   */
  private static final String[] _COLORS = { "green", "blue", "yellow", "gray", "orange" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  /**
   * Creates new <code>GoalsReportsHistoryManager</code> for specified goals information.
   * 
   * @param dataProvider provider of the history data
   * @param goalsInfo information about goals than can be used to get all goals and/or active ones
   */
  public GoalsReportsHistoryManager( IReportsHistoryDataProvider dataProvider, IGoalsInfo goalsInfo ) {
    // The goals must be resolved inside the this(...) argument, because a constructor cannot run
    // statements before chaining; that is why getActiveGoals is static.
    this( dataProvider, getActiveGoals( goalsInfo ) );
  }

  /**
   * More specific constructor.
   * 
   * @param dataProvider provider of the history data
   * @param aGoals goals that are to be used during history data collecting
   */
  public GoalsReportsHistoryManager( IReportsHistoryDataProvider dataProvider, IGoalsInfo.IGoal[] aGoals ) {
    super( dataProvider, new ReportsHistoryGraph[] { createGraph( dataProvider, aGoals ) } );
  }

  /**
   * Keeps the order of getActiveGoalIds, not that of getAllGoals. An active id with no matching
   * goal is logged and skipped, so the result can be shorter than the id list. If getAllGoals
   * repeats an identifier, the later goal replaces the earlier one in the map.
   */
  private static IGoalsInfo.IGoal[] getActiveGoals( IGoalsInfo goalsInfo ) {
    IGoalsInfo.IGoal[] aGoals = goalsInfo.getAllGoals();

    Map<String, IGoalsInfo.IGoal> goalsById = new HashMap<String, IGoalsInfo.IGoal>();
    for ( IGoalsInfo.IGoal goal : aGoals ) {
      goalsById.put( goal.getIdentifier(), goal );
    }

    List<IGoalsInfo.IGoal> activeGoals = new ArrayList<IGoalsInfo.IGoal>();
    for ( String sActiveGoalId : goalsInfo.getActiveGoalIds() ) {
      IGoalsInfo.IGoal goal = goalsById.get( sActiveGoalId );
      if ( goal == null ) {
        Logger.getLogger().warn( "Cannot get goal for id: " + sActiveGoalId ); //$NON-NLS-1$
      }
      else {
        activeGoals.add( goal );
      }
    }

    return activeGoals.toArray( new IGoalsInfo.IGoal[activeGoals.size()] );
  }

  /**
   * The four lists are filled in the same loop, so index i refers to the same goal in each of
   * them. That goal's HistoryCategoryData then takes i as its position.
   */
  private static ReportsHistoryGraph createGraph( IReportsHistoryDataProvider dataProvider, IGoalsInfo.IGoal[] aGoals ) {

    final String sXTitle = Messages.DATE_LABEL;
    final String sYTitle = Messages.TASKS_LABEL;
    final String sYTitle2 = Messages.TOTAL_TASKS_LABEL;
    // The graph is given a second Y title for total tasks and one series for a second axis.
    final int secondAxisSeriesAmount = 1;

    final List<String> categories = new ArrayList<String>();
    final List<String> categoriesNames = new ArrayList<String>();
    final List<String> categoriesColors = new ArrayList<String>();

    for ( int i = 0; i < aGoals.length; i++ ) {
      categories.add( IReportsHistoryConstants.GOAL_CATEGORY_PREFIX + aGoals[i].getIdentifier() );
      categoriesNames.add( aGoals[i].getName() );
      categoriesColors.add( _COLORS[i % _COLORS.length] );
    }

    List<HistoryCategoryData> historyCategories = new ArrayList<HistoryCategoryData>();
    int categoriesCount = categories.size();
    for ( int i = 0; i < categoriesCount; i++ ) {
      historyCategories.add( new HistoryCategoryData( categories.get( i ), categoriesNames.get( i ),
                                                      categoriesColors.get( i ), i ) );
    }
    // The total category gets the index just past the goals. For example, with three goals the
    // goal categories are 0, 1 and 2 and the total is 3. With no goals, the total alone sits at 0.
    historyCategories.add( new HistoryCategoryData( IReportsHistoryConstants.TOTAL_TASKS_CATEGORY,
                                                    Messages.TOTAL_LABEL, "red", categoriesCount ) ); //$NON-NLS-1$

    ReportsHistoryGraph goalsGraph = new ReportsHistoryGraph( IReportsHistoryConstants.GOALS_GRAPH_ID, sXTitle,
                                                              sYTitle, sYTitle2, secondAxisSeriesAmount,
                                                              historyCategories.toArray( new HistoryCategoryData[historyCategories.size()] ),
                                                              dataProvider.getDataComputer() );

    return goalsGraph;
  }

}
