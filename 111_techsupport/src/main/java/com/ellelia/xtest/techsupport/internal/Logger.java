package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * This bundle's simplified logger.
 */
final class Logger {

  //
  //  Package Methods
  //

  /**
   * Returns this bundle's logger.
   */
  static ParasoftLogger getLogger() {
    // One shared logger serves every class in this package.
    return _LOGGER;
  }

  //
  //  Private Methods
  //

  private Logger() {
    // no instances
  }

  //
  //  Member Data
  //

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
