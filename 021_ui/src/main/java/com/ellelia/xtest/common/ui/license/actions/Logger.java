/*
 * Holds one logger for this package, created once when the class loads and returned by the static
 * getter.
 */
package com.ellelia.xtest.common.ui.license.actions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

// package access
final class Logger {

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

}
