/*
 * Holds a goal's identifier, name, optional goal data and optional filter. Its identity is the
 * identifier plus the filter. Name and goal data can change and are ignored by equals and
 * hashCode, so changing them never moves a goal within a hash set. setFilter does change its hash
 * code.
 */
package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.internal.goals.GoalFilter;

public class Goal implements IGoalsInfo.IGoal {

  public Goal( String sIdentifier, String sName ) {
    // Goal data and filter start as null.
    this( sIdentifier, sName, null, null );
  }

  public Goal( String sIdentifier, String sName, IGoalData goalData, GoalFilter filter ) {
    _sIdentifier = sIdentifier;
    _sName = sName;
    _goalData = goalData;
    _filter = filter;
  }

  @Override
  public String getIdentifier() {
    return _sIdentifier;
  }

  public String getName() {
    return _sName;
  }

  public void setName( String sName ) {
    _sName = sName;
  }

  public IGoalData getGoalData() {
    return _goalData;
  }

  public void setGoalData( IGoalData goalData ) {
    _goalData = goalData;
  }

  public GoalFilter getFilter() {
    return _filter;
  }

  public void setFilter( GoalFilter filter ) {
    _filter = filter;
  }

  /**
   * Implementation of equals method. 
   * @param obj Other object.
   * @return True if objects are equal.
   */
  public boolean equals( Object obj ) {
    // A null argument fails instanceof, so equals returns false for it.
    if( !(obj instanceof Goal) ) return false;

    Goal goal = (Goal)obj;
    if( UObject.equals( _sIdentifier, goal._sIdentifier ) && 
        UObject.equals( _filter, goal._filter ) ) { 
      return true;
    }

    return false;
  }

  public int hashCode() {
    // Needs a non-null identifier. A null filter adds nothing, so in that case the hash is just
    // the identifier's hash.
    int result = _sIdentifier.hashCode();
    if( _filter != null ) {
      result = 31 * result + _filter.hashCode();
    }
    return result;
  }

  private final String _sIdentifier;
  private String _sName;
  private GoalFilter _filter;
  private IGoalData _goalData;
}
