package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides access to progress package logger.
 */
final class Logger {

  private Logger() { }

  /**
   * Returns progress package's logger.
   * @return non-null Logger
   */
  public static ParasoftLogger getLogger() {
    // There is one shared logger instance for the whole progress package.
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
