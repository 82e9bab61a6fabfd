package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds one shared logger for the package, so classes here never build their own.
 */
final class Logger {

  /**
   * Gets the logger for this class.
   * 
   * @return The logger.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Private constructor.
   */
  private Logger() {}

  /**
   * Static and final, so every call to getLogger returns the same logger.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
