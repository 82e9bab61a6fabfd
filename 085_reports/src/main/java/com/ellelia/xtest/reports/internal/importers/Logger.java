/*
 * Holds one logger shared by the importers package; the private constructor keeps this a
 * static-only holder.
 */
package com.ellelia.xtest.reports.internal.importers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // private constructor, prevents instantiation
  }
}
