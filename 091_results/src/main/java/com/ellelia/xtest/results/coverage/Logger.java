/*
 * Gives the package one shared logger, created once when the class loads.
 */
package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Private constuctor.
   */
  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
