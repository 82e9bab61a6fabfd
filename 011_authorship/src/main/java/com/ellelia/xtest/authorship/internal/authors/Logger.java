package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Helper logger for logging all authors messages.
 *
 */
final class Logger {

  /**
   * Shared logger for the authors package.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
  } 

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
