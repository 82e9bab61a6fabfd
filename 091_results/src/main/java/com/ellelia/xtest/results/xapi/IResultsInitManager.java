package com.ellelia.xtest.results.xapi;

/**
 * Service that creates the results core of the running engine.
 */
public interface IResultsInitManager {

  public IResultsCore getResultsCore();

  public boolean isDetectOutdatedMode();

  /**
   * Clears the mode that isDetectOutdatedMode reports.
   */
  public void resetDetectOutdatedMode();

}
