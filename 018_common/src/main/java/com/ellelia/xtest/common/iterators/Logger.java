/*
 * Holds the single logger, created once when the class loads, that the package's iterators use to
 * report caught exceptions and errors.
 */
package com.ellelia.xtest.common.iterators;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger utility class.
 * 
 */
final class Logger
{
  private Logger() 
  {}
  
  static ParasoftLogger getLogger() 
  {
    return _LOGGER;
  }

  // constants ------------------------------------------------------------------------------------  
  
  private static final ParasoftLogger _LOGGER;

  static
  {
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }
}
