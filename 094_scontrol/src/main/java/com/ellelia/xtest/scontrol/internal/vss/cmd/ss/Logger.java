package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Simple wrapper for XTest logger
 */
final class Logger {
  /**
   * Shared logger for every class in this package.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Prevent direct instantiation
   */
  private Logger() {
    super();
  }

  /**
   * One logger instance, created when the class loads.
   */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
