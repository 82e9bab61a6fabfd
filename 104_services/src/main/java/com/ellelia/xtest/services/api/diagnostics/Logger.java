package com.ellelia.xtest.services.api.diagnostics;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A static internal helper class for providing a single logger instance.
 */
final class Logger
{
  /**
   * Every class in this package shares the one logger created at class load, so log output from
   * them all is reported under this helper's class name.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Not instantiable; only the static accessor is meant to be used.
   */
  private Logger(){}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );  
  
}
