package com.ellelia.xtest.results.xapi;

import java.util.Set;

/**
 * Testing context information for results.
 */
public interface IResultTestingContext
{
	/**
	 * Returns Analyzer identifier.
	 */
	String getAnalyzerId();

	/**
	 * Returns Analyzer name.
	 */
	String getAnalyzerName();

	/**
	 * Returns Analyzer version.
	 */
	String getAnalyzerVersion();
	
	/**
	 * Return configuration session tag value.
	 */
	String getSessionTag();

	/**
	 * Return configuration name .
	 */
	String getConfigName();

	
	/**
	 * Return configuration file pseudo url value.
	 */
	String getConfigPseudoUrl();
	/**
	 * Return configuration file url on machine.
	 */
	String getConfigMachine();

	/**
	 * Return configuration file url on user.
	 */
	String getConfigUser();

	/**
	 * Return testable result analysis.
	 */
	String getEnabledAnalysis();

	/**
	 * Return list of original Testable results.
	 */
	Set getOriginalTestables();
	
	/**
	 * No contract is stated for quick mode. The element type of the raw Set returned by
	 * getOriginalTestables is not declared either, so callers must cast.
	 */
	boolean isQuickMode();
	
	/**
	 * Returns <code>true</code> if checker is run in comntinuous mode - that means that
	 * the user interface is present and the checker is automatically run after every
	 * change of code.
	 * @return <code>true</code> for continuous run
	 */
	boolean isContinuousRun();
}
