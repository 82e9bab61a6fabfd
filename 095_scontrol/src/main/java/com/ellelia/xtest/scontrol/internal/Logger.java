/*
 * Gives every class in this package one shared logger through the static getLogger.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
