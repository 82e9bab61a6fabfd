package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A wrapper over some {@link ParasoftLogger ParasoftLogger} instance.
 */
final class Logger {
  /**
   * Returns one shared logger that is created when this class is first loaded.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Not instantiable; only the static accessor is meant to be used.
   */
  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
