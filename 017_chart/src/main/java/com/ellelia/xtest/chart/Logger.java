package com.ellelia.xtest.chart;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Common logger for classes in the package.
 *
 */
final class Logger {
  /**
   * Common logger for all Chart's classes.
   */
  public static ParasoftLogger getLogger(){
    // One shared logger, created when the class is loaded.
    return _LOGGER;
  }
  
  /**
   * Prevent instantiation.
   */
  private Logger(){
  }
  
  /**
   * Common logger for all Chart's classes.
   */
  private static final ParasoftLogger _LOGGER = 
      ParasoftLogger.getLogger( Logger.class );
}
