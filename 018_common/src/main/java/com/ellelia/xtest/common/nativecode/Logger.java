/*
 * Gives the package's native helpers one shared logger, created once when this class loads.
 */
package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {return _LOGGER;}


  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
