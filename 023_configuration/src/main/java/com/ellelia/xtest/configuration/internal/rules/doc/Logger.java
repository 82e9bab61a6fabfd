package com.ellelia.xtest.configuration.internal.rules.doc;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger of this package.
 */
final class Logger {

  public static ParasoftLogger getLogger() {
    return LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Logger.class );
}
