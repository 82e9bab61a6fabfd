/*
 * Gives this package's classes one shared logger, named after this class, through a static getter.
 */
package com.ellelia.xtest.common.ui.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
  // prevents instantiation
  }

  /**
   * Set when the class initializes, which happens before any getLogger call returns.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
