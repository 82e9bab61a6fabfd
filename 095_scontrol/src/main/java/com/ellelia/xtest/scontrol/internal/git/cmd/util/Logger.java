/*
 * Holds one logger for this util package, created once when the class loads.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
