package com.ellelia.jtest.common;

/**
 * Interface for analyzing user's classpath... analyzers are closed at tool shutdown
 */
public interface IClasspathAnalyzer extends IClosingAnalyzer {
	/**
	 * Unloads analyzer from memory
	 */
	@Override
	public void endAnalyze();
}
