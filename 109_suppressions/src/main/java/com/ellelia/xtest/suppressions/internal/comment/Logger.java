/*
 * Gives the classes of this package one shared logger, reached through the static getLogger
 * method.
 */
package com.ellelia.xtest.suppressions.internal.comment;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  static ParasoftLogger getLogger() { return _LOGGER; }

  private Logger() {}

}
