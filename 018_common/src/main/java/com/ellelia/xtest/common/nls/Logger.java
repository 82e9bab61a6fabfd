/*
 * Hands out one shared logger, created when the class loads, to code in this package.
 */
package com.ellelia.xtest.common.nls;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger wrapper.
 */
final class Logger {

  static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  private Logger(){
    // do nothing
  }
  
  final private static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
