/*
 * Gives the crypto package one shared logger, created when the class loads and returned by
 * getLogger.
 */
package com.ellelia.xtest.common.crypto;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
