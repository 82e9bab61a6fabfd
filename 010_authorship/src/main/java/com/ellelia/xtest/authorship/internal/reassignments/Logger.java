/*
 * Holds one logger for the reassignment classes, created once and handed out through a static
 * getter.
 */
package com.ellelia.xtest.authorship.internal.reassignments;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

}
