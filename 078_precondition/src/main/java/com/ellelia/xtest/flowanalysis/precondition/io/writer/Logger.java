/*
 * Holds one shared logger, created for this class, usable only inside this package.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.writer;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 *
 * Logger for the precondition framework
 *
 */
final class Logger
{
  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
