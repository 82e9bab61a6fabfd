/*
 * Shares one logger, created when the class loads, among this package's classes through getLogger.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

//
// PRIVATE
//

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
