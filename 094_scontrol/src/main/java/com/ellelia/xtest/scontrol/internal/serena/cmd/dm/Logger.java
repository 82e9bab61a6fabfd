/*
 * Gives this package one shared logger, created once from this class and used by DMStatus for
 * warnings.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd.dm;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
}
