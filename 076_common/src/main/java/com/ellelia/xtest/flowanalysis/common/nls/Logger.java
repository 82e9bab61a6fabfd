/*
 * Holds one shared logger for this package, and the private constructor prevents instances.
 */
package com.ellelia.xtest.flowanalysis.common.nls;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger()
  {/*nop*/}
  
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);

  static ParasoftLogger getLogger()
  {
    return INSTANCE;
  }
}
