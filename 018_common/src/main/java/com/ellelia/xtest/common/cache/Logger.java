/*
 * Gives the cache package one shared ParasoftLogger, created when the class loads; the private
 * constructor blocks instances.
 */
package com.ellelia.xtest.common.cache;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for this component.
 */
final class Logger {

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  private Logger() {
    // no instances
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
