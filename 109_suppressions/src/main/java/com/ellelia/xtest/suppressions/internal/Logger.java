/*
 * Holds one shared logger for this package and hands it out through getLogger.
 */
package com.ellelia.xtest.suppressions.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger() { return _LOGGER; }

  private Logger() {}

}
