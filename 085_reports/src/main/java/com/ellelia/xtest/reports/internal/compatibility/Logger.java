/*
 * Keeps one ParasoftLogger, created once at class initialization and named after this class, and
 * returns it from getLogger; the class is package-private and cannot be instantiated.
 */
package com.ellelia.xtest.reports.internal.compatibility;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for <code>com.ellelia.xtest.reports.internal.compatibility</code>.
 */
@SuppressWarnings("synthetic-access")
final class Logger {

  /**
   * Gets the logger.
   * 
   * @return the logger.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
