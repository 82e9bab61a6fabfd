/*
 * Holds one shared logger for this package, created when the class loads; it cannot be
 * instantiated.
 */
package com.ellelia.xtest.common.ai;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
