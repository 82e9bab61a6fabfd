/*
 * Holds one package-wide ParasoftLogger, created once, which the recommendation classes fetch
 * through getLogger.
 */
package com.ellelia.xtest.common.ai.recommendations;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() { return _LOGGER; }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );  
}
