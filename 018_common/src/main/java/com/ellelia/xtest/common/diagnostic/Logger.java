/*
 * Gives the package's classes one shared ParasoftLogger, created when this class loads and
 * returned by getLogger.
 */
package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides the logger.
 */
final class Logger
  {
  
  public static ParasoftLogger getLogger()
    {
    return _LOGGER;
    }

  private Logger()
    {
    // prevents instantiation
    }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  }
