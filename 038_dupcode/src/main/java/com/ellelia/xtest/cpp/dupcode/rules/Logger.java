package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * One shared logger for this package, created once when the class loads.
 */
final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
