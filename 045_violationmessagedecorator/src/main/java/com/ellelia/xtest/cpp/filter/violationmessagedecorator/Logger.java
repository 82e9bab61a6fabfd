/*
 * Holds one logger for this package, created once when the class loads.
 */
package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
