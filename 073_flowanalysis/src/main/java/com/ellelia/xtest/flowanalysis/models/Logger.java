/*
 * Provides one shared logger for this package's classes; the class itself cannot be instantiated.
 */
package com.ellelia.xtest.flowanalysis.models;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for the current package.
 */
final class Logger {

  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
