/*
 * Hands out one ParasoftLogger created when the class is initialized. The private constructor
 * blocks instantiation.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger
{
  public static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {};

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
