/*
 * Holds one logger, created when the class loads, and hands it out through getLogger.
 */
package com.ellelia.jtest.controller.internal.simple.impl;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // Prevents instantiation:
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
