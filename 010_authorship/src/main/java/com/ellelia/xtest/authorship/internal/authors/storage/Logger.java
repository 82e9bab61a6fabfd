/*
 * Gives this package one logger, created once at class load and shared by the mappings reader and
 * storage.
 */
package com.ellelia.xtest.authorship.internal.authors.storage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Private so no instances exist; callers use only the static accessor.
   */
  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
