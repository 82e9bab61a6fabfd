/*
 * Provides one logger, created at class load, which classes in this package obtain through the
 * static getter.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }
  
  private Logger(){}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
