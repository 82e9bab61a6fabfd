package com.ellelia.xtest.cpp.integration.desktop;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  private Logger() { /* use statically */  }


  /**
   * @return logger associated with this bundle
   */
  public static ParasoftLogger getLogger() {
    // Gives one shared logger for this package.
    return _LOGGER;
  }

  //
  // PRIVATE
  //

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );


}
