package com.ellelia.xtest.results.internal.goals;

/**
 * Listener for events associated with goals.
 */
public interface IGoalsListener {

  /**
   * Event sent after goals were reloaded.
   */
  public void goalsReloaded();

}
