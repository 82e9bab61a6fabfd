package com.ellelia.jtest.common.api;

import java.io.File;
import java.util.List;

/**
 * Session record of settings, outcome files and metrics state shared across the test run.
 */
public interface ITestingSessionHistory {

  /**
   * Adds file with outcomes report from tests execution
   */
  void addTestOutcomeFile( File file );

  /**
   * Returns list of latest test outcomes
   */
  File[] getTestOutcomeFiles();

  /**
   * Sets history of settings used during this testing session
   */
  void setSettingsHistory( List<String> history );

  /**
   * Returns list of settings used during this testing session
   */
  String[] getSettingsHistory();

  /**
   * Sets whether metrics are enabled in this testing session
   */
  void setMetricsEnabled( boolean bState );

  /**
   * Returns whether metrics are enabled in this testing session
   */
  boolean isMetricsEnabled();

  /**
   * Sets amount of metrics enabled in this testing session
   */
  void setEnabledMetricsAmount( int amount );

  /**
   * Returns amount of metrics enabled in this testing session
   */
  int getEnabledMetricsAmount();

  /**
   * Sets path prefix for databases accessed from source files' directory
   */
  void setDatabasePathPrefix( String sPathPrefix );

  /**
   * Gets path prefix for databases accessed from source files' directory
   */
  String getDatabasePathPrefix();
}
