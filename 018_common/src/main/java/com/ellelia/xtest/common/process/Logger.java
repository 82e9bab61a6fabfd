package com.ellelia.xtest.common.process;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Package-private holder so every class in this package logs through one logger.
 */
final class Logger {
  /** Internal logger */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  /**
   * Gets internal logger
   * 
   * @return Internal logger.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /** Static class - disable constructor. */
  private Logger() {
    // empty
  }
}
