/*
 * Holds one shared logger for this package, created once when the class loads and returned by
 * getLogger to every caller.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.logging.api.ParasoftLogger;

class Logger {

  /**
   * The private constructor keeps the class static-only.
   */
  private Logger() { /* no op */
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
