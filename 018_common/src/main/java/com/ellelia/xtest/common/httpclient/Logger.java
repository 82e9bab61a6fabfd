/*
 * Holds one shared ParasoftLogger for this package, created at class load and returned by
 * getLogger.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  static ParasoftLogger getLogger() {
    return _PSTLOG;
  }

  private Logger() {}

  private static final ParasoftLogger _PSTLOG = ParasoftLogger.getLogger( Logger.class );
}
