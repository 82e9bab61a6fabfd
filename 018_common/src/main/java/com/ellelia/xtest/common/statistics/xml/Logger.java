package com.ellelia.xtest.common.statistics.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the one logger shared by this package; the private constructor keeps it from being
 * instantiated.
 */
final class Logger {

  /**
   * Retrieve the Logger provided by this package
   * @return the package logger
   */
  static ParasoftLogger getLogger() { return _LOGGER; }
  
  //-------------------------------------------------------------------------
  
  private Logger() {}

  //-------------------------------------------------------------------------
  
  private static final ParasoftLogger
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
