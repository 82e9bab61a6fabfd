package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Singleton Logger used for logging information into Parasoft log files.
 */
final class Logger {

  /**
   * One logger is shared by all filters in this package.
   */
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Logger.class );

  /**
   * Returns the ParasoftLogger for this class
   * 
   * @return The Logger instance
   */
  static ParasoftLogger getLogger() {
    return LOGGER;
  }

  /**
   * Class instances cannot be created
   */
  private Logger() {
    super();
  }
}
