package com.ellelia.xtest.results.api.attributes;

/**
 * Provides how urgent a result is for the goals of the run.
 */
public interface IGoalAttributes extends IResultAttributes {

  /**
   * Returns the urgency level of the result: greater than 0 if any goal needs it fixed.
   */
  public int getUrgencyLevel();

  /**
   * Returns the urgency level of the result for each goal.
   */
  public int[] getGoalUrgencyLevels();

}
