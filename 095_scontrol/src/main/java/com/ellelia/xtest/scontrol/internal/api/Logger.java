package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides the logger for SCM service.
 */
final class Logger {

  /**
   * One shared logger for the whole package, created when this class is first loaded.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  /**
   * @return The logger
   */
  static ParasoftLogger getLogger() { return _LOGGER; }

  private Logger() { /* No instantiation of this class */ }
}
