/*
 * Accumulates counts of violation results by urgency level, both overall and per active goal, for
 * the goals report. processResult is the only writer. A goals-info result records the active goal
 * ids. Each violation with goal attributes raises the overall counter for its level and, through
 * process, one counter per active goal. Per-goal counting depends on call order: violations seen
 * before the goals info, or with a level array of a different length, add only to the overall
 * totals. The getTasksCount overloads read the maps and return 0 for any level or goal never
 * counted.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IGoalAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Data structure keeping computed statistics from processing results.
 */
public class GoalsStatistics
{

  public GoalsStatistics()
  {
    _asGoalIds = null;
    _tasksCountByLevel = new HashMap<Integer, Counter>();
    _tasksCountByGoalIdentifier = new HashMap<String, Map<Integer, Counter>>();
  }

  /**
   * Statistics computed based on given result.
   * @param result - the result from which statistics are computed
   */
  public synchronized void processResult( IResult result )
  {
    // Results that are neither violations nor goals info are ignored, as are violations without
    // goal attributes.
    if( result instanceof IViolation ) {
      IViolation violation = ( IViolation ) result;
      IGoalAttributes attributes = ReportsUtil.getGoalAttributes( violation );
      if( attributes != null ) {
        updateStatistics( attributes );
      }
    } else if( result instanceof IGoalsInfo ) {
      // A later goals-info result replaces the earlier one and its active ids, while counts
      // already gathered are kept.
      _goalsInfo = ( IGoalsInfo ) result;
      _asGoalIds = _goalsInfo.getActiveGoalIds();
    }
  }

  /**
   * @return goals info from goals session
   */
  public IGoalsInfo getGoalsInfo()
  {
    return _goalsInfo;
  }

  /**
   * @return count of tasks with {@code urgentLevel}.
   */
  public int getTasksCount( int urgentLevel )
  {
    return getTasksCount( urgentLevel, _tasksCountByLevel );
  }

  /**
   * @param sGoalIdentifier - goal identifier, see IGoalsInfo.IGoal#getIdentifier().
   * @return count of tasks with {@code urgentLevel} for given goal.
   */
  public int getTasksCount( int urgentLevel, String sGoalIdentifier )
  {
    // A goal identifier that no violation has counted yet yields 0 rather than an error.
    Map<Integer, Counter> tasksByUrgentLevel = _tasksCountByGoalIdentifier.get( sGoalIdentifier );
    if( tasksByUrgentLevel == null ) {
      return 0;
    }
    return getTasksCount( urgentLevel, tasksByUrgentLevel );
  }

  private void updateStatistics( IGoalAttributes attributes )
  {
    int urgencyLevel = attributes.getUrgencyLevel();
    Counter counter = _tasksCountByLevel.get( Integer.valueOf( urgencyLevel ) );
    if( counter == null ) {
      counter = new Counter();
      _tasksCountByLevel.put( Integer.valueOf( urgencyLevel ), counter );
    }
    counter.increment();
    int[] aGoalUrgencyLevels = attributes.getGoalUrgencyLevels();
    if( aGoalUrgencyLevels != null ) {
      process( aGoalUrgencyLevels );
    }
  }

  /**
   * Pairs the i-th active goal id with the i-th entry of the violation's level array. For ids
   * {"A","B"} and levels {1,3}, A's level-1 counter and B's level-3 counter each grow by one.
   * Nothing is counted when no goals info has arrived yet or the lengths differ.
   */
  private void process( int[] aiGoalUrgencyLevels )
  {
    if( _asGoalIds == null ) {
      return;
    }
    if( _asGoalIds.length != aiGoalUrgencyLevels.length ) {
      return;
    }
    for( int i = 0; i < _asGoalIds.length; i++ ) {
      Map<Integer, Counter> goalStats = _tasksCountByGoalIdentifier.get( _asGoalIds[i] );
      if( goalStats == null ) {
        goalStats = new HashMap<Integer, Counter>();
        _tasksCountByGoalIdentifier.put( _asGoalIds[i], goalStats );
      }
      Counter counter = goalStats.get( Integer.valueOf( aiGoalUrgencyLevels[i] ) );
      if( counter == null ) {
        counter = new Counter();
        goalStats.put( Integer.valueOf( aiGoalUrgencyLevels[i] ), counter );
      }

      counter.increment();
    }
  }

  private static int getTasksCount( int urgentLevel, Map<Integer, Counter> tasksByUrgentLevel )
  {
    Counter counter = tasksByUrgentLevel.get( UInteger.get( urgentLevel ) );
    // No counter means no violation of that level was recorded.
    if( counter == null ) {
      return 0;
    }
    return counter.getCount();
  }

  /**
   * Counts tasks with specific urgent level
   */
  private static final class Counter
  {
    private void increment()
    {
      _count++;
    }

    private int getCount()
    {
      return _count;
    }

    private int _count = 0;
  }

  private IGoalsInfo        _goalsInfo                   = null;
  private String[]          _asGoalIds                   = null;
  private final Map<Integer, Counter>           _tasksCountByLevel;
  private final Map<String, Map<Integer, Counter>> _tasksCountByGoalIdentifier;

}
