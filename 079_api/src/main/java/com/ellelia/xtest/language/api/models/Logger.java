package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger of the models package.
 */
final class Logger {

  private Logger() {
  }

  private static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return INSTANCE;
  }
}
