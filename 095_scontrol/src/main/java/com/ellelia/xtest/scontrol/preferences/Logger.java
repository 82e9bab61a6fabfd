/*
 * Supplies one logger, created when the class loads, to this package's classes through a static
 * getter; the class is never instantiated.
 */
package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for the {@code preferences} package.
 */
final class Logger
{
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {
  }
}
