/*
 * Holds a single logger instance for this package's storage classes.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.common.logging.EnhancedLogger;

final class Logger {

  private Logger() {}

  static final EnhancedLogger INSTANCE = new EnhancedLogger( Logger.class );
}
