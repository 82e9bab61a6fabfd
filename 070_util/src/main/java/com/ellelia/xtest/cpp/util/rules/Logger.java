/*
 * Gives the rules package one shared logger, created for this class when the class is initialised
 * and returned by getLogger; the private constructor prevents instances.
 */
package com.ellelia.xtest.cpp.util.rules;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger for C++test's rules package<br>
 */
public final class Logger
{

  public static ParasoftLogger getLogger() { return _LOGGER; }
  
  /*-------------------------------------------------------------------------*/
  
  private Logger() {}
  
  /*-------------------------------------------------------------------------*/
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class);
}
