/*
 * Shares one logger, created at class load, across this package through a static getter.
 */
package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
  
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // hidden
  }
}
