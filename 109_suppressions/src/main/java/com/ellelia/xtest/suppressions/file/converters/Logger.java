package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 *  A singleton logger instance specific to the local package.
 */
final class Logger {

  /**
   * Shared by all classes in this package; created once when the class loads.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  //--- private ----------------------------------------------------------------------------//

  private static final ParasoftLogger _LOGGER;

  static {
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }
}
