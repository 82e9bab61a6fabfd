/*
 * Gives this package one shared ParasoftLogger through a static getter; the class cannot be
 * instantiated.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
