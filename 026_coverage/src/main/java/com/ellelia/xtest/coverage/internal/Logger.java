/*
 * Holds one static logger for this package, created when the class loads.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
