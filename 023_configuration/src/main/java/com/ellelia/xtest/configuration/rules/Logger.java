package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Central logging for the rules package.
 */
final class Logger {

  /**
   * Gets the logger used for messages from the rule package.
   * @return the logger
   */
  public static ParasoftLogger getLogger() {
    // One logger for the whole package, created when the class is first loaded.
    return LOGGER;
  }

  //=============================================================================================

  private Logger() {}

  //=============================================================================================

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Logger.class );
}
