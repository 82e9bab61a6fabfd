/*
 * Holds one package-wide logger, created for this class when the class loads, and hands it out
 * through getLogger.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Prevent creation.
   */
  private Logger()
  {
  }
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
