/*
 * Gives this package's classes one shared logger, created once for the Logger class.
 */
package com.ellelia.xtest.common.ui.resource.markers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
