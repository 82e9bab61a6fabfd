/*
 * Holds one logger instance shared by the classes of this package.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.logging.EnhancedLogger;

final class Logger {

  private Logger() {
    //private constructor to prevent instantiation
  }

  final static EnhancedLogger INSTANCE = new EnhancedLogger( Logger.class );

}
