/*
 * Holds the single logger, created at class load, that the rule store converter uses for warnings.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  private Logger() {};

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );

}
