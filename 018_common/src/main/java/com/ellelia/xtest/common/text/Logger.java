package com.ellelia.xtest.common.text;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Access to Parasoft Logger for this package.
 */
final class Logger {
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // empty
  }

  /**
   * One shared logger for this package, named after this class.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
