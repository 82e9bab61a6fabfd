/*
 * Holds one shared EnhancedLogger for this package; no instances can be created.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.common.logging.EnhancedLogger;

final class Logger 
{
  private Logger() {}

  static final EnhancedLogger INSTANCE = new EnhancedLogger( Logger.class );
}
