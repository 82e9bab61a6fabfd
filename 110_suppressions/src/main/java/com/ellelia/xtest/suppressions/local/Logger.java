/*
 * Holds one shared logger for this package, created once when the class loads; the private
 * constructor blocks instantiation.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  //////////////////////////
  // Public static accessor

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  ///////////////////////////////
  // Disable default constructor

  private Logger() {
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
