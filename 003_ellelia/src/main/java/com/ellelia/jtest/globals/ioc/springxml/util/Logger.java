package com.ellelia.jtest.globals.ioc.springxml.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/** Logger for this package. */
final class Logger
{
  /** Returns the logger of this package. */
  static ParasoftLogger getLogger()
  {
    // The logger is created once when the class loads and is shared by every class in the package.
    return _LOGGER;
  }

  /**
   * Prevents object creation.
   */
  private Logger()
  {
  }

  /** Global logger. */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
