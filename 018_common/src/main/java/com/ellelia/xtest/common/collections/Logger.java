/*
 * Holds one static logger for this package, created at class load and returned by getLogger.
 */
package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = 
    ParasoftLogger.getLogger( Logger.class );
}
