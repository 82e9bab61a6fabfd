/*
 * Gives classes of this package one shared logger created for this class.
 */
package com.ellelia.xtest.repository.api;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  private Logger()
  {}
}
