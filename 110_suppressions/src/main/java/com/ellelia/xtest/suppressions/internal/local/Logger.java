/*
 * Holds one package-wide logger for the local suppression classes, created once when the class
 * loads.
 */
package com.ellelia.xtest.suppressions.internal.local;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
