/*
 * Holds one logger, created when the class loads, that the classes of this SVN package share
 * through getLogger.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  // PUBLIC

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  // PRIVATE

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

  private Logger() {
    // prevent instantiation
  }

}
