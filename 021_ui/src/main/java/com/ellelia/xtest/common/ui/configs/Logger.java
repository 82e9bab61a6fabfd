package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Signleton access to provider based config navigator logger.
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
    // empty
  }
  
  /**
   * One shared logger for every class in this package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
