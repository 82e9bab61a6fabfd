/*
 * Gives classes in this package one shared ParasoftLogger, created once when the class loads.
 */
package com.ellelia.xtest.ai.assistant.functions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  // a store for our logger
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
