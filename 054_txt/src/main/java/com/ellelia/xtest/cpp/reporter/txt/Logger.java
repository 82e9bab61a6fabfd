/*
 * Keeps one shared ParasoftLogger, created when the class loads, which the reporter fetches
 * through getLogger; the class cannot be instantiated.
 */
package com.ellelia.xtest.cpp.reporter.txt;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Private
  //

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
