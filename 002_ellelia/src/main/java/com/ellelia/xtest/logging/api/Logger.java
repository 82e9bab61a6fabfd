package com.ellelia.xtest.logging.api;

/**
 * Contains a reference to the shared logger for the logging API package.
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
