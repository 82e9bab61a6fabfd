/*
 * Holds one shared ParasoftLogger for this package; the private constructor blocks instantiation.
 */
package com.ellelia.xtest.reports.internal.snapshot;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}
}
