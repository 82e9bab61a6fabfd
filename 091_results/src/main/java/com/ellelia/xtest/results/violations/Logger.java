/*
 * Package-private holder of one static ParasoftLogger, created when the class loads and returned
 * by getLogger.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  @SuppressWarnings("synthetic-access")
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  /*
   * Private data
   */
  private static final ParasoftLogger _LOGGER   = ParasoftLogger.getLogger( Logger.class );
}
