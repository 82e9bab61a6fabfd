package com.ellelia.xtest.resource.api.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Get a Parasoft logger for this package.
 */
final class Logger
{
  /**
   * Shared by the package so every class in it logs under one category.
   */
  static ParasoftLogger getLogger()
  { return _LOGGER; }


// Private members

  private Logger()
  {}


// Constants

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
