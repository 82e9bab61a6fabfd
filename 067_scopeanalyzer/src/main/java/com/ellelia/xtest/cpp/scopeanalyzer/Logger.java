package com.ellelia.xtest.cpp.scopeanalyzer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Default logger holder.
 */
public final class Logger {

  /**
   * Returns default logger.
   */
  public static ParasoftLogger getLogger() {
    // Every class in this package shares this single logger instance.
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
