/*
 * Holds one shared logger for this package, reachable as INSTANCE or through getLogger().
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return INSTANCE;
  }
}
