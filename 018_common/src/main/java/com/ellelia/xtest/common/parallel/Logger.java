/*
 * Holds a single package-wide ParasoftLogger, created at class load, and hands it to package
 * classes.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {
  }
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
