/*
 * Holds the package's single ParasoftLogger, created once when the class loads; the class itself
 * cannot be instantiated.
 */
package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  private Logger() {}

}
