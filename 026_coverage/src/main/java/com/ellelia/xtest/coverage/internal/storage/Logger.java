package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Retrieves {@link ParasoftLogger} for coverage storage sub-components
 *
 */
final class Logger {

  /** Logger reference. */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  /**
   * @return {@link ParasoftLogger} instance for coverage storage.
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  /**
   * Private constructor prevents instantiation; only the static accessor is used.
   */
  private Logger() {}

}
