package com.ellelia.xtest.common.ui.chooser;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides direct access to the instance of <code>ParasoftLogger</code> for this package.
 */
final class Logger {

  
  /**
   * Utility class, not to be instantiated.
   */
  private Logger() {
  }
  
  
  /**
   * Every class in this package shares this one logger instance.
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  
  // Private Members
  
  private static final ParasoftLogger _LOGGER 
    = ParasoftLogger.getLogger(Logger.class);
}
