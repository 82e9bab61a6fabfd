/*
 * Gives this package one shared ParasoftLogger, created once when the class loads.
 */
package com.ellelia.xtest.common.ui.filters;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

//////
// PRIVATE:
//

  private Logger()
  {}

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
