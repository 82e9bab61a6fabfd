package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder for logger.
 */
public final class Logger {

  /**
   * Singleton logger instance.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  /**
   * Get logger.
   * @return logger
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Do not instantiate.
   */
  private Logger() {
    // do nothing
  }
}
