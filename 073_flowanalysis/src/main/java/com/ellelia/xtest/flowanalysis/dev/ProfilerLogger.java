/*
 * Exposes one shared logger named after this class; the class cannot be instantiated.
 */
package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public class ProfilerLogger {
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( ProfilerLogger.class );

  private ProfilerLogger() {
  }
}
