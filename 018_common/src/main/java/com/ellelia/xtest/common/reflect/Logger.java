package com.ellelia.xtest.common.reflect;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * A class for writing runtime log information.
 */
final class Logger
{

  /**
   * Shared by every class in this package through getLogger().
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {
  }
  
}
