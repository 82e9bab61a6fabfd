package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Private logger.
 */
final class Logger {

  /**
   * Returns an instance of logger.
   * @return An instance of a logger.
   */
  static ParasoftLogger getLogger() {
    // Logger for the util package, separate from the one in the api package.
    return _LOGGER;
  }

  private Logger() {};
  
  /**
   * Created once when the class loads and shared by every caller in the util package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
}
