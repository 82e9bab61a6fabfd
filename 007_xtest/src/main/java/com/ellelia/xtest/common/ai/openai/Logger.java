/*
 * Gives the package's classes one shared logger, created once when the class loads; the private
 * constructor prevents instances.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
