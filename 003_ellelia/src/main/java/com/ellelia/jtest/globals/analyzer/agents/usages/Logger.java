/*
 * Holds one package-private logger, registered under IUsageListener, which this package's
 * listeners fetch through getLogger.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logging agent.
 * 
 */
final class Logger { 
  private static final ParasoftLogger _LOGGER =  ParasoftLogger.getLogger(IUsageListener.class);

  private Logger(){}
  
  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }

}
