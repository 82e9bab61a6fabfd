package com.ellelia.jtest.common.basic.constants;

/**
 * Constants specific for build system analysis. 
 *
 */
public interface ITestConfigurationConstants {

	// flag used to indicate that jtest is executed by build system plugin during build system analysis.
	String CONFIG_TOOL_FLAG = "com.ellelia.xtest.checkers.api.config.tool";
	/**
	 * The value set for CONFIG_TOOL_FLAG to turn the flag on.
	 */
	String CONFIG_TOOL_VALUE = "1";

	// flag used to indicate whether non-security standards are enabled in Jtest Gradle Plugin and Mevean Plugin
	String STANDARDS_ENABLED_FLAG = "jtest.standards.enabled";

	// flag used to indicate unit tests are enabled in build system
	String UNITTEST_ENABLED_FLAG = "jtest.execution.unittest.enabled";

	// flag used to indicate coverage is enabled in build system
	String COVERAGE_ENABLED_FLAG = "jtest.execution.coverage.enabled";

	// flag used to determine whether global analysis is enabled or disabled in Jtest Gradle plugin
	String GLOBAL_ANALYSIS_IGNORE_FLAG = "jtest.standards.globals.analysis.ignore";

	// flag used to determine whether machine learning is enabled or disabled in Jtest Gradle plugin
	String ENABLE_MACHINE_LEARNING = "jtest.machinelearning.enabled";

	// flag used to determine whether metrics rules are skipped or not
	String METRICS_ENABLED_FLAG = "jtest.standards.metrics.enabled";
	// flag used to indicate metrics rules
	String METRICS_RULES = "jtest.metrics.rules";
}
