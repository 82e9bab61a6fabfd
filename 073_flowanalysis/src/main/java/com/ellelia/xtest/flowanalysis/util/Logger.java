package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder for one shared logger; the private constructor stops instances.
 */
final class Logger {

  private Logger()
    {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
