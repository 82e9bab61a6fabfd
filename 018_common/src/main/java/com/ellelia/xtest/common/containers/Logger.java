/*
 * Shares one package-wide logger, created at class load; the private constructor prevents
 * instances.
 */
package com.ellelia.xtest.common.containers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private Logger() {
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger
      .getLogger(Logger.class);
}
