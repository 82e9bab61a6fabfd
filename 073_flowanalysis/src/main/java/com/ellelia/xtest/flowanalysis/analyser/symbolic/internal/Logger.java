/*
 * Supplies one shared static logger for this package; the private constructor prevents instances.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger() {}

  /**
   * Instance logger
   */
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
