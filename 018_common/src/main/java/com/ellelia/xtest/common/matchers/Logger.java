package com.ellelia.xtest.common.matchers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds the one logger for this package, used by WildcardPattern on malformed patterns.
 */
final class Logger {

  /**
   * Returns the logger of this package.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // Do nothing
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Class Members
  //

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
