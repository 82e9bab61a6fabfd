/*
 * Gives the package's utility classes one shared logger, created once at class load.
 */
package com.ellelia.xtest.common.math;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() { return _LOGGER; }

  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
