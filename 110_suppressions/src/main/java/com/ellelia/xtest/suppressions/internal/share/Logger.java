/*
 * Holds one package-wide logger, created once when the class loads.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
