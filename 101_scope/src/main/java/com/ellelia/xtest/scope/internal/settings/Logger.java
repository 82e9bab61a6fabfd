/*
 * Gives classes in this package one shared logger, created once when the class loads and returned
 * by getLogger.
 */
package com.ellelia.xtest.scope.internal.settings;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Logger.class );

}
