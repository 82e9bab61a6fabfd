package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Holder for the package-wide logger; a single static instance is shared by all classes here.
 */
final class Logger {

  private Logger() {
    // to prevent instantiation

  }

  /** Main logger of this package */
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
