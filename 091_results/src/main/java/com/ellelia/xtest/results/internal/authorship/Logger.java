/*
 * Supplies the classes of this package with a single shared logger, created once at class load.
 */
package com.ellelia.xtest.results.internal.authorship;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  public static ParasoftLogger getLogger(){
    // Returns the same instance on every call; the processors use it for warnings.
    return _LOGGER;
  }

  /**
   * Constructor declared private to prevent instantiation.
   */
  private Logger(){}

  //**************************************************************************
  //Private section
  //**************************************************************************

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
