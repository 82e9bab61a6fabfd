/*
 * Holds one package-private logger for this package, created once at class initialization.
 */
package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {}

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
