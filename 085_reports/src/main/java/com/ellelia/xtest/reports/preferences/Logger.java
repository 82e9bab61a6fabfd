/*
 * Holds a single logger for this package, created when the class loads and returned by getLogger.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
