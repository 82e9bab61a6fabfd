/*
 * Holds one logger, created once for this class, for code in this package.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.symbolic;

import com.ellelia.xtest.logging.api.ParasoftLogger;

class Logger {

  private Logger() {}

  static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
