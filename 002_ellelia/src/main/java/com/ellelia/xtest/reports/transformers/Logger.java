package com.ellelia.xtest.reports.transformers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Internal logger.
 */
final class Logger {

  /**
   * Gets internal logger.
   * 
   * @return The logger.
   */
  public static ParasoftLogger getLogger() {
    // Shared by every class in this package; created once when the class loads.
    return _LOGGER;
  }

  private Logger() {}

  /**
   * Named after this class, so all package log lines appear under one logger name.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
