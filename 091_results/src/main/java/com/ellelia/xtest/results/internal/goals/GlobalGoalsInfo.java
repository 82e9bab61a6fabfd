/*
 * Holds a fixed set of goals, the ids of the active goals, and a flag saying whether global goals
 * are used. The constructor puts both arrays into this object's own list and set. Lookups scan the
 * goal list by identifier, and each getter returns a new array.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.goals.Goal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GlobalGoalsInfo {
   private final boolean           _bUseGlobalGoals;
   private final List<Goal>        _goalsList;
   private final Set<String>       _activeGoalIds;

   public GlobalGoalsInfo( boolean bUseGlobalGoals, Goal[] aGoals, String[] asActiveIds ) {
      _goalsList = new ArrayList<Goal>();
      _activeGoalIds = new HashSet<String>();

      _bUseGlobalGoals = bUseGlobalGoals;
      // Both arrays must be non-null. Later changes to the passed array do not affect the stored
      // list.
      _goalsList.addAll( Arrays.asList( aGoals ) );
      // Duplicate ids collapse into one, so getActiveGoalIds may return fewer ids than were
      // passed, in no fixed order.
      _activeGoalIds.addAll( Arrays.asList( asActiveIds ) );
   }

   public boolean isUseGlobalGoals() {
      return _bUseGlobalGoals;
   }

   public Goal getGoalById( String sGoalId ) {
      Iterator<Goal> iter = _goalsList.iterator();
      while( iter.hasNext() ) {
         Goal goal = iter.next();
         // Returns the first goal with a matching identifier, or null if none matches. Every
         // stored goal's identifier must be non-null.
         if( goal.getIdentifier().equals( sGoalId ) ) {
            return goal;
         }
      }

      return null;
   }

   public Goal[] getGoals() {
      Goal[] aGoals = new Goal[ _goalsList.size() ];
      return _goalsList.toArray( aGoals );
   }

   public boolean isActive( String sGoalId ) {
      return _activeGoalIds.contains( sGoalId );
   }

   public String[] getActiveGoalIds() {
      return _activeGoalIds.toArray( new String[ _activeGoalIds.size() ] );
   }
}
