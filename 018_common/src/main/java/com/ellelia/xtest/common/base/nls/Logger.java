package com.ellelia.xtest.common.base.nls;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * One shared logger for this package.
 */
final class Logger {
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  private Logger() {
    // hide constructor
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
}
