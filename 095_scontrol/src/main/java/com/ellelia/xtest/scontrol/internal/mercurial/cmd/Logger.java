/*
 * Holds one shared ParasoftLogger for this package, created once at class load and never
 * instantiated.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
  }
}
