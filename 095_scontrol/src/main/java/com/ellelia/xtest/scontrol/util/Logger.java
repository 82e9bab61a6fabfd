/*
 * Keeps one logger, created when the class loads, which this package's classes share through the
 * static getter.
 */
package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // prevent instantiation
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
