/*
 * Holds one package-wide logger, created at class load and returned by getLogger.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Default logger.
 */
final class Logger {
  
  static ParasoftLogger getLogger() { return _LOGGER; }
  
  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
