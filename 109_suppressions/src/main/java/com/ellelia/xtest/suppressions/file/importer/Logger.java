/*
 * Package-private holder of a single ParasoftLogger shared by this package's classes, created once
 * when the class loads.
 */
package com.ellelia.xtest.suppressions.file.importer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {

  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
