package com.ellelia.xtest.common.externallock;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger class for this package.
 */
final class Logger {


  /**
   * Obtains logger instance.
   * @return Logger instance.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  /**
   * Private constructor to prevent instanciation.
   */
  private Logger() {
  }

  /**
   * One shared logger instance for the whole package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
