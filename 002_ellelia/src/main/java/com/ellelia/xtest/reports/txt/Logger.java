package com.ellelia.xtest.reports.txt;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Internal logger.
 * 
 */
final class Logger {

  /**
   * Gets internal logger.
   * 
   * @return The logger.
   */
  public static ParasoftLogger getLogger() {
    // Shared by this package and created once when the class loads.
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
