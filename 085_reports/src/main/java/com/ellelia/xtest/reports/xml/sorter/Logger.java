package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logging facility for all classes in this package
 */
final class Logger {

  /**
   * Gets the logger for this package.
   * 
   * @return Logger, which is intended to be used by this package.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}
  
  /**
   * One shared logger for the whole package, created when the class loads.
   */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
