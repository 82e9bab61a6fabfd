package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A central place for all loggers in the package.
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  
  private Logger() {
    // prevent
  }
  
  /**
   * Created once when the class loads and shared by the whole package.
   */
  @SuppressWarnings("null")
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
