/*
 * Holds one static logger that every class in this package reaches through getLogger.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
