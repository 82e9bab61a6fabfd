/*
 * Gives every class in this package one shared logger, created once for Logger.class.
 */
package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
