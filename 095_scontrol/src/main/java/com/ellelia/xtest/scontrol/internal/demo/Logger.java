package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 *
 * This class holds the single logger that is used to log messages in to
 * log file.
 */
final class Logger {

  //--------------------------------------------------------------------------
  
  public static ParasoftLogger getLogger() {
    // Returns the one shared logger created once at class load; every call yields the same
    // instance.
    return _LOGGER;
  }

  //--------------------------------------------------------------------------

  private Logger() {} 

  //--------------------------------------------------------------------------

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  //--------------------------------------------------------------------------
}
