/*
 * Gives this package one shared logger, created once and returned by getLogger; it cannot be
 * instantiated.
 */
package com.ellelia.xtest.common.ui.dtp;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  private Logger() {}
}
