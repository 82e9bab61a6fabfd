/*
 * Holds one shared ParasoftLogger created for this class and hands it to the classes of this
 * package.
 */
package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger used internally by this bundle.
 * 
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {}

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
