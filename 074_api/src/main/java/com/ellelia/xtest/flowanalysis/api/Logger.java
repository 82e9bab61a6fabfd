package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.logging.EnhancedLogger;

/**
 * Dedicated plugin logger.
 */
final class Logger {

  // static class
  private Logger() {}
  
  /**
   * Instance of this logger to be used in the plugin. 
   */
  final static EnhancedLogger INSTANCE = new EnhancedLogger(Logger.class);
}
