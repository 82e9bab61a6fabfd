package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides logging to the locations package.
 */
final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {
    super();
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
