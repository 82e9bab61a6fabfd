/*
 * Gives the package one shared logger through a static accessor; the private constructor blocks
 * instantiation.
 */
package com.ellelia.xtest.cpp.filter.localsuppressions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }


  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
