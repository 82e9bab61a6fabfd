/*
 * Holds one ParasoftLogger, created when the class loads, that the network package's classes share
 * through getLogger.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private Logger()
  {
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
