/*
 * Gives the package's VFS classes one shared logger, created once when the class loads.
 */
package com.ellelia.xtest.common.vfs;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
