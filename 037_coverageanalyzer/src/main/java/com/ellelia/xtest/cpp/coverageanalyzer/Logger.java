/*
 * Holds one static logger for this package; the private constructor blocks instances.
 */
package com.ellelia.xtest.cpp.coverageanalyzer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {
  
  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }
  
  private Logger(){
  }
  
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );//static logger

}
