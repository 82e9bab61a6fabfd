/*
 * Gives every class in this package one shared ParasoftLogger, created once for this class; the
 * class cannot be instantiated.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  private Logger() {}
}
