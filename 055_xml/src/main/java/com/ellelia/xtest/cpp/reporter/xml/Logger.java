/*
 * Holds one shared package logger, created at class load; the private constructor blocks
 * instantiation.
 */
package com.ellelia.xtest.cpp.reporter.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
