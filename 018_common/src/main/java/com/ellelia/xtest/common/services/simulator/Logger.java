/*
 * Holds a single shared ParasoftLogger for the simulator package, reached through the static
 * getLogger accessor.
 */
package com.ellelia.xtest.common.services.simulator;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }
}
