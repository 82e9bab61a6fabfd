/*
 * Holds one logger shared by this package's threading classes, created once and returned by
 * getLogger.
 */
package com.ellelia.xtest.scontrol.internal.vss.threading;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // nothing to implement
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
