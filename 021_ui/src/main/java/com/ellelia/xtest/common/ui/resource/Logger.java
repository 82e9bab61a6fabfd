/*
 * Holds one logger, created when the class loads, that this package's resource classes share.
 */
package com.ellelia.xtest.common.ui.resource;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
  private final static ParasoftLogger _LOGGER =
      ParasoftLogger.getLogger( Logger.class );
  private Logger() {
    // does nothing
  }
}
