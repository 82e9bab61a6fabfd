/*
 * Package-private holder for one shared logger, named after this class, used by the debug classes
 * here.
 */
package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.logging.api.ParasoftLogger;

class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
