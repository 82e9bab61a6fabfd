package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for the configuration component.
 */
final class Logger{

  /**
   * @return logger for the configuration component.
   */
  public static ParasoftLogger getLogger(){
    return LOGGER;
  }

  private Logger(){
    // disable default constructor
  }

  /**
   * One logger is shared by the whole package and named after this class.
   */
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(Logger.class);
}
