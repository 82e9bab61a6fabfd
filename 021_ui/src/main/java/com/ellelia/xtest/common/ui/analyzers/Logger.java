/*
 * Holds one ParasoftLogger, made at class initialization, that this package's classes reach
 * through getLogger.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Gives access to the logger
 */
final class Logger {
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
