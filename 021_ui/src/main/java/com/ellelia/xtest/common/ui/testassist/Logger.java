/*
 * Gives the package one shared logger, created when the class loads; the private constructor
 * blocks instances.
 */
package com.ellelia.xtest.common.ui.testassist;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    super();
  }
}
