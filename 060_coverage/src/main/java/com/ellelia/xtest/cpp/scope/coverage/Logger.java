package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Helper class with Parasoft logging purposes.
 * 
 * 
 */
public final class Logger {

  /**
   * Returns the default logger
   * 
   * @return {@link ParasoftLogger}
   */
  public static ParasoftLogger getLogger() {
    // One shared logger for the package, created when this class loads.
    return _LOGGER;
  }

  private Logger() {
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
