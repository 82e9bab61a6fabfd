package com.ellelia.xtest.configuration.internal.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Internal logger.
 */
final class Logger {
  /**
   * Retrieves internal logger.
   * @return internal logger
   */
  public static ParasoftLogger getLogger() {
    // Returns the same instance on every call, created once when the class loads.
    return _LOGGER;
  }
  
  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
