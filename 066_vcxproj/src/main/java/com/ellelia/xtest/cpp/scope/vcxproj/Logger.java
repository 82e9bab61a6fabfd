/*
 * Gives the package one shared ParasoftLogger, created once when the class loads.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger {

  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  private Logger(){}

  private final static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);

}
