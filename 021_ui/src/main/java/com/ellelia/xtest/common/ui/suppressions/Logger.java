/*
 * Holds one logger for this package, created once when the class loads and returned by getLogger
 * to every caller.
 */
package com.ellelia.xtest.common.ui.suppressions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  // PRIVATE ===================================================================

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
