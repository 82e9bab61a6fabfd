package com.ellelia.xtest.cpp.scope.bdf;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Delegates to the shared logger.
 */
public final class Logger
{

  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }
  
  /**
   * Forbidden constructor.
   */
  private Logger()
  {
    // no code
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
