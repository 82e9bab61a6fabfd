package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Facade provider for logger used by this package
 */
final class Logger {
  /**
   * Returns one shared logger for this package.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Private constructor, so this holder class is never instantiated.
   */
  private Logger() {
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
