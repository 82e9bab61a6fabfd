package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger of this package.
 */
final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  }
}
