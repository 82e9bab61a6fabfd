/*
 * Counts tasks per urgency level, both in one overall tally and in a separate tally for each goal
 * identifier. The increase methods add to a count, creating missing entries on demand, and
 * getTasksCount reads counts back as 0 for any level or goal never recorded. add merges another
 * instance's tallies into this one by summing counts level by level. The overall and per-goal
 * tallies are updated independently, so callers must feed each one.
 */
package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.common.math.UInteger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * GoalMarker statistics.
 */
public class GoalMarkerStatistics
{
   //////////////////////////////////////////////////////////////////////////////
   // Members

   private final Map _tasksCountByLevel = new HashMap();
   /**
    * Maps a goal identifier to its own map of urgency level to count, shaped like the overall map
    * above.
    */
   private final Map _tasksCountByGoalIdentifier = new HashMap();

   //////////////////////////////////////////////////////////////////////////////
   // Methods

   public void clear() {
      _tasksCountByGoalIdentifier.clear();
      _tasksCountByLevel.clear();
   }

   //////

   public int getTasksCount( int urgentLevel ) {
      return getTasksCount( urgentLevel, _tasksCountByLevel );
   }

   public int getTasksCount( int urgentLevel, String sGoalIdentifier ) {
      Map tasksByUrgentLevel = (Map)_tasksCountByGoalIdentifier.get( sGoalIdentifier );
      // An unknown goal counts as zero tasks at every level, and the lookup does not add it to the
      // map.
      if( tasksByUrgentLevel == null ) {
         return 0;
      }
      return getTasksCount( urgentLevel, tasksByUrgentLevel );
   }

   //////

   public void increaseTasksCount( int urgentLevel, int count ) {
      // Boxes the level through UInteger.get so that it matches the Integer keys stored in the
      // maps.
      increaseTasksCount( UInteger.get( urgentLevel ), count );
   }

   public void increaseTasksCount( Integer urgentLevel, int count ) {
      increaseTasksCount( urgentLevel, count, _tasksCountByLevel );
   }

   public void increaseTasksCount( int urgentLevel, String sGoalIdentifier, int count ) {
      Map tasksByUrgentLevel = (Map)_tasksCountByGoalIdentifier.get( sGoalIdentifier );
      // Creates the goal's level map on first use; the overall tally is not touched by this
      // method.
      if( tasksByUrgentLevel == null ) {
         tasksByUrgentLevel = new HashMap();
         _tasksCountByGoalIdentifier.put( sGoalIdentifier, tasksByUrgentLevel );
      }
      increaseTasksCount( UInteger.get( urgentLevel ), count, tasksByUrgentLevel );
   }

   //////

   public void add( GoalMarkerStatistics statistics ) {
      // Overall counts merge first; then each source goal's levels are summed into this instance's
      // goal of the same identifier. For example, source goal g with level 1 count 2 and this g
      // with level 1 count 3 ends with count 5.
      add( statistics._tasksCountByLevel, _tasksCountByLevel );

      Iterator goalsEntries = statistics._tasksCountByGoalIdentifier.entrySet().iterator();
      while( goalsEntries.hasNext() ) {
         Map.Entry entry = (Map.Entry)goalsEntries.next();
         String sGoalIdentifier = (String)entry.getKey();
         Map tasksByUrgentLevelSrc = (Map)entry.getValue();

         Map tasksByUrgentLevelDesc = (Map)_tasksCountByGoalIdentifier.get( sGoalIdentifier );
         if( tasksByUrgentLevelDesc == null ) {
            tasksByUrgentLevelDesc = new HashMap();
            _tasksCountByGoalIdentifier.put( sGoalIdentifier, tasksByUrgentLevelDesc );
         }

         add( tasksByUrgentLevelSrc, tasksByUrgentLevelDesc );
      }
   }

   //////

   private static int getTasksCount( int urgentLevel, Map tasksByUrgentLevel ) {
      // A level with no entry reads as 0.
      Integer count = (Integer)tasksByUrgentLevel.get( UInteger.get( urgentLevel ) );
      if( count == null ) {
         return 0;
      }

      return count.intValue();
   }

   private static void increaseTasksCount(
      Integer urgentLevel,
      int count,
      Map tasksByUrgentLevel )
   {
      Integer currCount = (Integer)tasksByUrgentLevel.get( urgentLevel );
      // A missing entry counts as zero, so the first increase stores count itself.
      currCount = add( currCount, count );

      tasksByUrgentLevel.put( urgentLevel, currCount );
   }

   private static void add( Map tasksByUrgentLevelSrc, Map tasksByUrgentLevelDest ) {
      Iterator entries = tasksByUrgentLevelSrc.entrySet().iterator();
      while( entries.hasNext() ) {
         Map.Entry entry = (Map.Entry)entries.next();
         Integer urgentLevel = (Integer)entry.getKey();
         Integer currCount = (Integer)tasksByUrgentLevelDest.get( urgentLevel );

         currCount = add( currCount, ( ( (Integer)entry.getValue() ).intValue() ) );
         tasksByUrgentLevelDest.put( urgentLevel, currCount );
      }
   }

   /**
    * Returns the sum boxed through UInteger.get; for example, null and 4 give 4, and 3 and 4 give
    * 7. A negative count lowers the total.
    */
   private static Integer add( Integer intCount, int count ) {
      if( intCount == null ) {
         intCount = UInteger.get( count );
      }
      else {
         intCount = UInteger.get( count + intCount.intValue() );
      }

      return intCount;
   }
}
