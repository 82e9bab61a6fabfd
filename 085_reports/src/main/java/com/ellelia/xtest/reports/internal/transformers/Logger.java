package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holds one logger shared by this package; it cannot be instantiated.
 */
final class Logger {

  /**
   * Returns the logger of this package.
   * @return {@link ParasoftLogger}.
   */
  public static ParasoftLogger getLogger(){
    return _LOGGER;
  }
  
  private Logger(){}
  
  //////////////////////////////////// Members //////////////////////////////////////////////
  
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger( Logger.class );
}
