package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for this package.
 */
final class Logger {

  /**
   * One shared logger for the whole package, created when the class loads.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  /**
   * Returns logger for this package.
   * @return logger
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

}
