package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides access to the logger used by this system plugin.
 */
final class Logger {

  /**
   * Returns the logger instance.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  /**
   * One shared logger for the whole package, created once when the class loads.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
