/*
 * Gives this package one shared ParasoftLogger, created when the class loads and returned by every
 * getLogger call.
 */
package com.ellelia.xtest.cpp.integration.unittesting.scope;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
