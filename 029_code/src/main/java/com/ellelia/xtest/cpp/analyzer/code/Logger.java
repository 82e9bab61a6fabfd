/*
 * Gives the whole package one shared logger, created once when this class loads.
 */
package com.ellelia.xtest.cpp.analyzer.code;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {/* no instances*/}
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
