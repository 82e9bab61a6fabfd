package com.ellelia.xtest.cpp.util.config;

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
    // One logger shared by the config package, created when the class loads.
    return _LOGGER;
  }

  /**
   * Do not instantiate.
   */
  private Logger() {
    // do nothing
  }
}
