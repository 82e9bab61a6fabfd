/*
 * Package-private holder of one shared logger for the preferences package, created at class
 * initialization.
 */
package com.ellelia.xtest.flowanalysis.configuration.preferences;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
