package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Central logging for the rule mapping package.
 */
final class Logger {

  public static ParasoftLogger getLogger() {
    return LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Logger.class );
}
