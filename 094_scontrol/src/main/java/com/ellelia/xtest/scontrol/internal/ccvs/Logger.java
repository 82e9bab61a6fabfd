/*
 * Holds one shared ParasoftLogger for this package, and every class here logs through it by
 * calling getLogger().
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    /* do nothing */
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
