/*
 * Holds one logger, created when the class loads and shared by this package's authorship computer
 * classes.
 */
package com.ellelia.xtest.authorship.computer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for AuthorshipComputer
 * 
 *
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
  } 

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
