/*
 * Creates one ParasoftLogger for the package's classes when the class loads and hands it out
 * through getLogger. The class cannot be instantiated.
 */
package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger provider.
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  // ---------------------------------------------------------------------------
  // private stuff
  // ---------------------------------------------------------------------------

  private Logger() {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
