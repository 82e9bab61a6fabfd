package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * For internal use in this package. 
 */
final class Logger {
  /*
   * Observations
   */
  static ParasoftLogger getLogger() { return _LOGGER; }
  
  /*
   * Implementation
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Prohibits instantiation.
   */
  private Logger() {/* empty */}
}
