/*
 * Package-private holder for the single logger that the other classes in this package use.
 */
package com.ellelia.xtest.techsupport;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  /**
   * @return Logger
   */
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  /**
   * Created once when the class loads, so every getLogger call returns this same instance.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
