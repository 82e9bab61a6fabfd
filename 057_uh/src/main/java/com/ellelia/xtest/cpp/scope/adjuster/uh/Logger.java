package com.ellelia.xtest.cpp.scope.adjuster.uh;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Singleton logger class for the scope adjuster package.
 */
public final class Logger {

  /**
   * @return Singleton logger.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /*
   * Prevent construction.
   */
  private Logger() {
    // not permitted
  }

  private static final ParasoftLogger _LOGGER;

  static {
    // Created once when the class loads, so every caller shares one logger instance.
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }

}
