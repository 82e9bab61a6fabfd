/*
 * Gives the package one shared logger, created once when the class loads and fetched through the
 * static getter.
 */
package com.ellelia.xtest.cpp.filter.violationslimiter;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger
{
  public static ParasoftLogger getLogger() { return _LOGGER; }
  
  private Logger() {}
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
