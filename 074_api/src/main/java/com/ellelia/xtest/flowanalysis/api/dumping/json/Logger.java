package com.ellelia.xtest.flowanalysis.api.dumping.json;

import com.ellelia.xtest.common.logging.EnhancedLogger;

/**
 * Shared logger for this package; it cannot be instantiated.
 */
final class Logger {

  private Logger() {
  }

  static final EnhancedLogger INSTANCE = new EnhancedLogger(Logger.class);
}
