/*
 * Holds one logger created for this class and handed out by getLogger; the private constructor
 * prevents instances.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.analyzer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // nothing to do
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
