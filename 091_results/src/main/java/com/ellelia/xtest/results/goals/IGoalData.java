package com.ellelia.xtest.results.goals;

import java.util.Date;

/**
 * Interface for a goal data.
 */
public interface IGoalData {

  /**
   * possible value - goal turned off
   */
  int TURNED_OFF = 0;
  /**
   * possible value - print all goal tasks
   */
  int ALL_TASKS = 1;
  /**
   * possible value - print goal tasks as tips
   */
  int SUGGEST_TASKS = 2;

  /**
   * @return name of goal
   */
  String getName();

  /**
   * @return mode of goal
   */
  int getMode();

  /**
   * @return happy value of goal
   */
  int getHappy();

  /**
   * @return date of goal
   */
  Date getDate();

  /**
   * @return is violations number is max
   */
  public boolean isMax();

  /**
   * @return violations number
   */
  public int getMax();

}
