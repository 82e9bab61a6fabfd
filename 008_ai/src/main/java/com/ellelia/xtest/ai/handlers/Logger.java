/*
 * Gives the handler classes one shared static logger, created once when the class loads and
 * reached through getLogger.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger(){}

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
