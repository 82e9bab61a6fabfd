/*
 * Holds one package-wide logger, created from this class and shared by the validation classes
 * through getLogger.
 */
package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
  
}
