/*
 * Gives the package one shared logger, created once when the class loads and returned by
 * getLogger.
 */
package com.ellelia.xtest.cpp.scope.sln;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {
  
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
