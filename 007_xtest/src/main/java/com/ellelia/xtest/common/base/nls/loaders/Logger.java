/*
 * Holds one shared logger, created once when the class loads, for this package's loaders.
 */
package com.ellelia.xtest.common.base.nls.loaders;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  private Logger() {
    // hide constructor
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
}
