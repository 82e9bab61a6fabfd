package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.common.logging.EnhancedLogger;

/**
 * Shared logger of the dumping code. It is public because the repository sub-package and
 * the precondition code of the flow-analysis engine log through it too.
 */
public final class Logger {

  private Logger() {
  }

  public static final EnhancedLogger INSTANCE = new EnhancedLogger(Logger.class);
}
