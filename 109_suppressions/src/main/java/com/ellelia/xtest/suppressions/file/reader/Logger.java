/*
 * Holds one shared ParasoftLogger for this package, reached through the static getLogger().
 */
package com.ellelia.xtest.suppressions.file.reader;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
