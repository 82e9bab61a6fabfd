package com.ellelia.xtest.techsupport.internal.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for the preferences in Technical Support module.
 */
final class Logger {

  /**
   * @return logger for the preferences in Tech Support module.
   */
  static ParasoftLogger getLogger() {
    // One shared logger is kept for the whole preferences package.
    return _LOGGER;
  }

  private Logger() {}

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
