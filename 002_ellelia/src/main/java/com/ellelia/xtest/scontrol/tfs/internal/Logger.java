package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger shared by the classes in this package.
 */
final class Logger {

  private Logger() { }

  /*package*/ static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

}
