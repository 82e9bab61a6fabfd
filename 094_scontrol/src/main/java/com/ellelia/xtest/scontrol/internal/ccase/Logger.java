/*
 * Holds one logger for this package, created once when the class loads and returned by a static
 * getter.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  /**
   * Get ParasoftLogger.
   */
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private Logger() {
    super();
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
