/*
 * Holds a single package-wide logger, created once for this class and handed out by the accessor.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger (){};
  
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
