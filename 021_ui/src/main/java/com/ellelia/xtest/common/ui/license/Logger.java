/*
 * Gives the classes in this package one shared logger, created once when this class initializes.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // prevent class instatiation
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
