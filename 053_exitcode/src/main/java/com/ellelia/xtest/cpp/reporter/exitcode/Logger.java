package com.ellelia.xtest.cpp.reporter.exitcode;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder of the package logger.
 */
public final class Logger {
  
  /**
   * Gets logger.
   * 
   * @return logger.
   */
  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  private Logger(){
    // prevents instantiation
  }
  
  /**
   * Created once when the class loads and shared by every class in the package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
