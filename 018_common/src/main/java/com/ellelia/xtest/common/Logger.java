package com.ellelia.xtest.common;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Hidden container for a static logger instance.
 */
final class Logger {

  /**
   * All classes in this package log through this one shared logger.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // do not allow to instantiate
  }

  
  //--------------------------------------------------------------------------//
  // Class members
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
