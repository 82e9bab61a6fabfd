package com.ellelia.xtest.services.api;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * 
 * Contains a reference to the shared logger for the services package.
 * 
 */
final class Logger {

  /**
   * Gets the shared logger for the services package.
   */
  static ParasoftLogger getLogger() {

    return _LOGGER;
  }

  private Logger() {}

  /**
   * Created once when the class loads, and shared by every caller in the package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
