package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides logging to the problems package.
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
