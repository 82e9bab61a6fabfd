package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Provides the logger of the com.ellelia.xtest.scontrol.api package.
 */
final class Logger
{
  /**
   * Returns one logger shared by all classes in this package.
   */
  static ParasoftLogger getLogger() 
  {
    return _LOGGER;
  }
  
  private Logger()
  {
    // no instances
  }

  /**
   * Package-private holder, so the logger is not part of the public API.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
