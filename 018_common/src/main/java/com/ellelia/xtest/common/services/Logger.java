/*
 * Holds the package's single shared ParasoftLogger, created at class load and named after this
 * class.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  // no instance
  private Logger(){}

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
