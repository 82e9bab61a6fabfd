/*
 * Holds the package's single shared logger, created once and handed out by getLogger.
 */
package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger. 
 */
final class Logger {
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {}
}
