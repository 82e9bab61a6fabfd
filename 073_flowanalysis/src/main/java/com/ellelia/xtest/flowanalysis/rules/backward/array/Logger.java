package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder of the shared logger for this package; the class cannot be instantiated.
 */
final class Logger {

  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return INSTANCE;
  }
}
