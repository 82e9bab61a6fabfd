package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Project logger instance.
 */
final class Logger {
	
	/**
	 * Private so the class is only used through the shared instance.
	 */
	private Logger(){
		//do nothing
	}
	
  /**
   * Default logger instance.
   */
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);

}
