package com.ellelia.xtest.results.api;

/**
 * Information about the goals (sets of violations to fix) of the current run.
 */
public interface IGoalsInfo extends IResult {

  /**
   * A goal.
   */
  public interface IGoal {

    /**
     * Returns the unique identifier of the goal.
     */
    public String getIdentifier();

    /**
     * Returns the name of the goal.
     */
    public String getName();
  }

  /**
   * Returns the identifiers of the active goals.
   */
  public String[] getActiveGoalIds();

  /**
   * Returns all goals.
   */
  public IGoal[] getAllGoals();

}
