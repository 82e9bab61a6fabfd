package com.ellelia.xtest.cpp.filter.ownerassigner;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Internal result post-processing log.
 * 
 * @see ParasoftLogger
 */
final public class Logger {
  
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }  
  
  private Logger() {
    // not instantiable
  }
  
  /**
   * One logger is shared by the whole package and created when this class is loaded.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
