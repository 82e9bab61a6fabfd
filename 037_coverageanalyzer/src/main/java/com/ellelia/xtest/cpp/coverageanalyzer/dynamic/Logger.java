/*
 * Supplies one shared logger for this package, created once when the class loads; the private
 * constructor prevents instances.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Convenience class for logger.
 */
public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // no instantiation
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
