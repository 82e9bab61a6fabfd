package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  /**
   * Get access to the logger object.
   * @return a logger object
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  // class setup
  /////////////////////////

  /**
   * Private constructor to prevent instantiation.
   */
  private Logger() {
    // do nothing
  }

  /**
   * A single logger for the whole package, created when this class is loaded.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
