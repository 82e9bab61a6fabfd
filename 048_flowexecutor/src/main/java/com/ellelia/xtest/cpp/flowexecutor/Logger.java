/*
 * Holds one logger for this package, created once when the class loads and returned by getLogger.
 */
package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  private Logger() {}
  
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
