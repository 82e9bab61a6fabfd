/*
 * Holds one package-wide logger, created once at class load; the class cannot be instantiated.
 */
package com.ellelia.xtest.cpp.scope.googletest;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
