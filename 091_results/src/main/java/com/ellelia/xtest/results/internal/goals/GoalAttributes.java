package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.api.attributes.IGoalAttributes;

/**
 * Default {@link IGoalAttributes} implementation.
 */
public class GoalAttributes implements IGoalAttributes{

  private final int   _urgLevel;
  private final int[] _aGoalUrgLevels;


  /**
   * Constructor.
   * @param urgLevel overall urgency level
   * @param aGoalUrgLevels array of goal urgency levels (one for each active goal)
   */
  public GoalAttributes( int urgLevel, int[] aGoalUrgLevels ){
    _urgLevel = urgLevel;
    // The array is kept as given and returned as is by getGoalUrgencyLevels. It may be null when
    // no goal levels were stored.
    _aGoalUrgLevels = aGoalUrgLevels;
  }


  /**
   * {@inheritDoc}
   */
  public int getUrgencyLevel(){
    return _urgLevel;
  }


  /**
   * {@inheritDoc}
   */
  public int[] getGoalUrgencyLevels(){
    return _aGoalUrgLevels;
  }

}
