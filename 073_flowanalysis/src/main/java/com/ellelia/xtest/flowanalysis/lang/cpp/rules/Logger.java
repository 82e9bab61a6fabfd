/*
 * Provides one shared logger for this package, created for this class and returned by getLogger;
 * the private constructor prevents instances.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

class Logger {

  private Logger() {}

  public final static ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return INSTANCE;
  }
}
