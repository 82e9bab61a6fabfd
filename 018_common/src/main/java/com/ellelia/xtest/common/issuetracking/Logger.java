package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * {@link ParasoftLogger} wrapper.
 */
final class Logger {
  
  /**
   * One shared logger for the package; callers go through getLogger().
   */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() 
  { 
    //Enforces the usage of getter
  }
}
