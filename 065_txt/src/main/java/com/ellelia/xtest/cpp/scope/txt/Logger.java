/*
 * Keeps a single ParasoftLogger for this package, created once when the class loads and returned
 * by the static getter; the private constructor stops anyone from making instances.
 */
package com.ellelia.xtest.cpp.scope.txt;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final public class Logger
{
  //------------------------------------------------------------------------------------------------
  // Inner elements
  //------------------------------------------------------------------------------------------------

  private Logger() {}
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
  public static ParasoftLogger getLogger() {return _LOGGER;}

  //------------------------------------------------------------------------------------------------
}
