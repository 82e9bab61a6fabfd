package com.ellelia.xtest.results.internal.goals;

/**
 * Loads and stores each analyzer's goals, keyed by analyzer id, and the separate use-global-goals
 * flag.
 */
public interface IGoalsStorage {

  void writeUseGlobalGoals(boolean useGlobalGoals);
  void write(String analyzerId, GlobalGoalsInfo goalsInfo);
  boolean loadUseGlobalGoals();
  GlobalGoalsInfo load(String analyzerId);

  /**
   * Sets listener which will receive notification when goals structure changed.
   * 
   * @param listener the listener to notify
   */
  public void setGoalsStorageListener(IGoalsStorageListener listener);

  /**
   * Told when the goal structure changes, with the current use-global-goals value.
   */
  public interface IGoalsStorageListener {
    /**
     * Notification sent to listener when goals structure changed.
     * 
     * @param useGlobalGoals whether global goals are used
     */
    public void goalsStructureChanged(boolean useGlobalGoals);
  }
}
