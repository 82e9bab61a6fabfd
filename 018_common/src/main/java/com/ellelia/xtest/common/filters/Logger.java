package com.ellelia.xtest.common.filters;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger class for this package.
 *
 */
final class Logger {


  /**
   * Obtains logger instance.
   * @return Logger instance.
   */
  static ParasoftLogger getLogger() {
    // Package-private access point for this package's logger.
    return _LOGGER;
  }

/**
 * One shared logger instance for the whole package.
 */
private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  /**
   * Private constructor to prevent instanciation.
   */
  private Logger() {}
}
