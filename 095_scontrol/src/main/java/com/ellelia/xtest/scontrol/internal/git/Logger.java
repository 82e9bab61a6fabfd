/*
 * Keeps one package-wide logger, created at class initialization, that the Git classes fetch
 * through getLogger.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
