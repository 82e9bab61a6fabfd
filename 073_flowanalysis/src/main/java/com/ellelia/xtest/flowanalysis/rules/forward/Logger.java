/*
 * Holds one shared logger, created for this class, for the package.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public class Logger {

  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
