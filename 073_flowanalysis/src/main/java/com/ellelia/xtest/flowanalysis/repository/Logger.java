/*
 * Holds one static package logger, used here by MultipleGraphsDumper; the class cannot be
 * instantiated.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger() {}
  
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
