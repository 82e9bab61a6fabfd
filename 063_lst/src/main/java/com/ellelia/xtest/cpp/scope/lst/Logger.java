/*
 * Holds one logger, created when the class loads, and hands it out so classes in this package can
 * log through a single shared instance.
 */
package com.ellelia.xtest.cpp.scope.lst;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Private   
  /////////////////////////////////////////////////////////////////////////////

  private Logger()
  {
    // utility class
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
