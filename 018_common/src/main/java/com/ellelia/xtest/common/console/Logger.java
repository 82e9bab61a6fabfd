/*
 * Holds one package-wide logger, created at class load, that the console classes use for errors.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {/* do nothing */
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
