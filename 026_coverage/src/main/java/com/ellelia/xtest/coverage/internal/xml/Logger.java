package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger helper class.
 * 
 *
 */
final class Logger {
  
  /**
   * One shared logger for the whole package, created when the class first loads.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
    // no instances of the class
  }
}
