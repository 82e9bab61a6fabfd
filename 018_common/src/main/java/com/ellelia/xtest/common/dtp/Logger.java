package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides logging to the dtp package.
 */
final class Logger
{
  /**
   * Gets the logger for the dtp package.
   */
  static ParasoftLogger getLogger()
  {
    // One shared logger for the whole package, created when the class loads.
    return _LOGGER;
  }

  private Logger()
  {
    super();
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
