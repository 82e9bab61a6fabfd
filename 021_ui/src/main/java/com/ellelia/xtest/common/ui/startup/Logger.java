/*
 * Holds one package-private ParasoftLogger, created for this class, which startup classes fetch
 * through getLogger.
 */
package com.ellelia.xtest.common.ui.startup;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Local class instance of {@code ParasoftLogger}
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
