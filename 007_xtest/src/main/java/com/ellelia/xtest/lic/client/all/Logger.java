/*
 * Holds one ParasoftLogger created for this class, handed out through the static getLogger
 * accessor.
 */
package com.ellelia.xtest.lic.client.all;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  private Logger() {
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
