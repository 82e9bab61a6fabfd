package com.ellelia.xtest.reports.internal.mlearning;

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
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
