package com.ellelia.xtest.common.io;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Package-internal access to the logger of this package.
 */
final class Logger {

  /**
   * Single logger shared by this package, created when the class loads.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Prohibits instantitation.
   */
  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
