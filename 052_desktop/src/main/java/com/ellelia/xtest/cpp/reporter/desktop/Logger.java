package com.ellelia.xtest.cpp.reporter.desktop;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger used by the reporter internally.
 */
public final class Logger {

  /**
   * Shared by every class in this package, so all reporter log entries come under one logger name.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // nothing to do
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
