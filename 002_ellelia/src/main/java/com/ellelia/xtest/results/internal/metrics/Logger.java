package com.ellelia.xtest.results.internal.metrics;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Gives this package one shared logger created once for the class.
 */
final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
