/*
 * Gives code in this package one shared logger, created once when this class loads.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger() {}

  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
