/*
 * Holds one logger for this package, created when the class loads and returned by the getter.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  private Logger() {
    // no instantiation
  }

}
