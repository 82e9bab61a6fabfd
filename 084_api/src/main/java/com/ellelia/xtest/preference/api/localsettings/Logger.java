package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Contains a reference to the shared logger for the local settings package.
 */
final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
