/*
 * Holds one ParasoftLogger created for this class when it loads, shared by the package's classes
 * through getLogger.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private final static ParasoftLogger _LOGGER;

  static {
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }
}
