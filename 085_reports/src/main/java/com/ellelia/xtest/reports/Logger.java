/*
 * Holds one logger for this package, created once when the class loads and returned by getLogger
 * on every call.
 */
package com.ellelia.xtest.reports;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private static final ParasoftLogger _LOGGER =
      ParasoftLogger.getLogger( Logger.class );

  /**
   * Returns the default logger.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Prevent instantiation.
   */
  private Logger() {}
}
