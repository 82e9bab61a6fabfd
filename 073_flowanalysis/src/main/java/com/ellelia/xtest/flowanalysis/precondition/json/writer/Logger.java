/*
 * Package-private holder for one EnhancedLogger shared by the JSON writer classes, created when
 * the class loads; both getters return it or delegate to it.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import com.ellelia.xtest.common.logging.EnhancedLogger;
import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

	private Logger() {
		super();
	}
	
	static ParasoftLogger getParasoftLogger() {
		return INSTANCE.getParasoftLogger();
	}
	
	static EnhancedLogger getLogger() {
		return INSTANCE;
	}

	static final EnhancedLogger INSTANCE = new EnhancedLogger(Logger.class);
	
}
