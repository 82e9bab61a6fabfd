package com.ellelia.xtest.results.api;

/**
 * Something done to a violation by a user (a suppression, a reassignment ...).
 */
public interface IViolationEvent {

  /**
   * Returns the reason given for the event, or <code>null</code>.
   */
  public String getReason();

  /**
   * Returns the user who caused the event, or <code>null</code>.
   */
  public String getUser();

  /**
   * Returns the time of the event in ms since January 1, 1970, or -1 if not known.
   */
  public long getDate();

}
