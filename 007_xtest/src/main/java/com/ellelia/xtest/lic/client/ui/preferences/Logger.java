package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds one shared logger for this package.
 */
final class Logger {

  /*
   * Hide the default constructor for a utility class.
   */
  private Logger() {
    super();
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER;
  static {
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }
}
