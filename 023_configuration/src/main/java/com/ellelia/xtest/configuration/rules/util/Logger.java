/*
 * Supplies one shared logger to this package's utilities, such as the rule lookup that warns about
 * a null service.
 */
package com.ellelia.xtest.configuration.rules.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for the current package
 */
final class Logger {
  public static ParasoftLogger getLogger() {
    return LOGGER;
  }

  /**
   * Created once when the class initializes, so every getLogger call returns this same instance.
   */
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(Logger.class);
  
  private Logger() {}
}
