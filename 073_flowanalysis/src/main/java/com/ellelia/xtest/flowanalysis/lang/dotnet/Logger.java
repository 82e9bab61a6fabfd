/*
 * Holds one logger, created once for this class, for code in this package.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
