package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds one shared logger for this package; not instantiable.
 */
final class Logger {

  private Logger() {}

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
