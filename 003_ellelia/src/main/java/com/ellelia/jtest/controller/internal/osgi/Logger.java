/*
 * Package-private holder of one shared logger, created once when the class loads, for this
 * package's classes.
 */
package com.ellelia.jtest.controller.internal.osgi;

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
