/*
 * Gives the runner package one shared logger, created at class load and returned by getLogger.
 */
package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.logging.api.ParasoftLogger;

// unique access point to _LOGGER
final class Logger {

  static ParasoftLogger getLogger(){ return _LOGGER; } 
  
  private Logger(){ }
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
