package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the single package-wide logger, so classes here share one logger without each declaring
 * its own.
 */
final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  /**
   * Returns common logger instance.
   *
   * @return common logger instance
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // Nothing to do.
  }
}
