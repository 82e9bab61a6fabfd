package com.ellelia.jtest.globals.analyzer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder for {@link ParasoftLogger}
 */
final class Logger {
  /**
   * Messages from this package are reported under the GlobalsAnalyzer category, not under this
   * holder class.
   */
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(GlobalsAnalyzer.class);

  /**
   * Prevent instantiation
   */
  private Logger() {
  }

  /**
   * @return ParasoftLogger
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

}
