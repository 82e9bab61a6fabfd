/*
 * Package-private holder of one EnhancedLogger bound to this class for the classes in this
 * package; getParasoftLogger returns that logger's ParasoftLogger.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.common.logging.EnhancedLogger;
import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  
  private Logger() {
  }
  
  static ParasoftLogger getParasoftLogger() {
    return Logger.INSTANCE.getParasoftLogger();
  }
  
  static EnhancedLogger getLogger() {
    return INSTANCE;
  }
  
  static final EnhancedLogger INSTANCE = new EnhancedLogger(Logger.class);

}
