package com.ellelia.xtest.share.api;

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
    // Logger for this package, so messages carry this class as their source.
    return _LOGGER;
  }

  private Logger() {};
  
  /**
   * Created once when the class loads and shared by every caller in the package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
}
