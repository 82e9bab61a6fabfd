/*
 * Creates one logger bound to this class and hands it out through getLogger. The private
 * constructor prevents instances.
 */
package com.ellelia.xtest.cpp.util.license;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public final class Logger{

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );

  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }

  private Logger(){
  }

}
