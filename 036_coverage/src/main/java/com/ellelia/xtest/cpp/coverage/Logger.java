package com.ellelia.xtest.cpp.coverage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Manages access to coverage logger.
 *
 * 
 */
public final class Logger {

  /**
   * Returns the coverage logger.
   * 
   * @return the logger
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    /* private constructor */
  }

  /**
   * The one logger shared by all coverage code, created once when the class loads.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
