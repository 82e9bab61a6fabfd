package com.ellelia.xtest.cpp.util.commandline;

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
    // Every caller in this package shares this one logger, which is created when the class loads.
    return _LOGGER;
  }

  /**
   * Do not instantiate.
   */
  private Logger() {
    // do nothing
  }
}
