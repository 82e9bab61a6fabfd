/*
 * Provides one logger for this package, created when the class loads; the private constructor
 * blocks instantiation, so callers use INSTANCE.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger class for package fa.analyser
 */
@SuppressWarnings("nls")
final class Logger {

  private Logger() {}

  public final static ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
