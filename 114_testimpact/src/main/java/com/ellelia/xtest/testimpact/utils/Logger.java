/*
 * Package-private holder of one shared ParasoftLogger; LocationMatcher uses it for its debug
 * messages.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  private Logger() {
  }

  static ParasoftLogger getLogger() {
    return _LOGGER;
  }
}
