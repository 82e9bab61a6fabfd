package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Localized logger. 
 */
final class Logger {

  /** Private logger instance */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
  
  /**
   * Private, only static methods.
   */
  private Logger() {}
  
  /**
   * Obtains logger instance.
   * @return private logger instance
   */
  static ParasoftLogger getLogger() {
    // Every class in this package shares this one logger instance.
    return _LOGGER;
  }

}//End: class
