package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Internal logger.
 * 
 * 
 */
final class Logger {

  /**
   * Returns internal logger instance for this class.
   * 
   * @return Logger instance.
   */
  static ParasoftLogger getLogger() {
    // Always returns the same shared instance.
    return _LOGGER;
  }

  //----- Internal methods.
  
  private Logger() {
    // nothing to do
  }

  /**
   * Created once when the class is loaded and shared by every caller in this package.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
