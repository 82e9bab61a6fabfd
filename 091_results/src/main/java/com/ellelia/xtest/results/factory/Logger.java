package com.ellelia.xtest.results.factory;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Package specific logger.
 */
final class Logger {

  /**
   * Shared logger for classes in this package.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Static access only.
   */
  private Logger() {}

  /**
   * Logger for this package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
