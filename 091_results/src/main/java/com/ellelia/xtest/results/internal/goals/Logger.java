/*
 * Holds one shared logger for this package's goal classes, created when the class loads.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
