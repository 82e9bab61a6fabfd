/*
 * Holds one package-wide ParasoftLogger, created in a static initializer for this class and
 * returned by getLogger.
 */
package com.ellelia.xtest.reports.pdf.internal.transformers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger(){}
  
  private static final ParasoftLogger _LOGGER;

  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

  static {
    _LOGGER = ParasoftLogger.getLogger( Logger.class );
  }
}
