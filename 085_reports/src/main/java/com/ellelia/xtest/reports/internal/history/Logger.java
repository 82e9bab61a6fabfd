/*
 * Hands the classes of this package one shared logger, created once when the class loads.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }
  
  private Logger(){
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
