package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Wrapper class for logger
 */
final class Logger {

  /**
   * Shared logger for this package's OIDC UI classes.
   */
  static ParasoftLogger getLogger() { return _LOGGER; }

  /** The required private constructor. */
  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
