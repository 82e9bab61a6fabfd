/*
 * Gives the locations package one shared logger through a static accessor. It is never
 * instantiated.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
