package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Parasoft logger for desktop unit testing bundle
 */
public final class Logger {

  private Logger() {
    /* utility class */
  }

  /**
   * @return logger associated with this bundle
   */
  public static ParasoftLogger getLogger() {
    // Gives the logger for this package; it is separate from the desktop package logger.
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
