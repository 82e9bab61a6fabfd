package com.ellelia.xtest.cpp.analyzer.scripting;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  /**
   * Returns the logger shared by the scripting analyzer classes.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * One logger instance serves every class in this package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  /**
   * No instances; only the static accessor is used.
   */
  private Logger() {}
  
}
