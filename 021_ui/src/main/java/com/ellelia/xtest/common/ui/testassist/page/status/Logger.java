/*
 * Gives this package's classes one shared logger through the static getLogger method.
 */
package com.ellelia.xtest.common.ui.testassist.page.status;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class ); 
}
