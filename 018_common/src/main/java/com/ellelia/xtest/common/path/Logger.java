/*
 * Holds one logger, created once when the class loads, that classes in this package share.
 */
package com.ellelia.xtest.common.path;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // static access only
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
