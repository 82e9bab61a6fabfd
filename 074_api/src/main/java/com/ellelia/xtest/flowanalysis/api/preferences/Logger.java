/*
 * Holds the EnhancedLogger shared within this package, used by UXmlTableProperties for parse
 * warnings.
 */
package com.ellelia.xtest.flowanalysis.api.preferences;

import com.ellelia.xtest.common.logging.EnhancedLogger;

/**
 * Logger.
 */
final class Logger {

  static final EnhancedLogger INSTANCE = new EnhancedLogger( Logger.class );

  private Logger() {
    // do nothing
  }

}
