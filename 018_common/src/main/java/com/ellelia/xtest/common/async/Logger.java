package com.ellelia.xtest.common.async;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Class giving access to library logger from classes not explicitly having one.
 * 
 */
final class Logger {
  
  /** 
   * Returns logger to be used by <code>com.ellelia.xtest.common.async</code> package. 
   */
  static ParasoftLogger getLogger() {
    // All classes in the package share this single logger, which is named after this class.
    return _LOGGER;
  }
  
  /** No construction possible */
  private Logger() {
    // does nothing
  }

  /** Logger */
  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
