/*
 * Holds one ParasoftLogger for this package, created when the class loads, returned by getLogger.
 */
package com.ellelia.xtest.coverage.xml;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger{

  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  private Logger(){}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
