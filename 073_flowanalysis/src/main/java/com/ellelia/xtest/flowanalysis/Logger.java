/*
 * Holds the single logger shared across the library, created once when the class loads.
 */
package com.ellelia.xtest.flowanalysis;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Library logger dispatcher.
 */
public final class Logger {

  private Logger() {}

  public final static ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
