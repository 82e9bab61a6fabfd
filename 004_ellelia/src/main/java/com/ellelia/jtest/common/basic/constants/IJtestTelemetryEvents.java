/*
 * String names for telemetry: event names ending in _EVENT, and keys for build system type and
 * version, scoped and failed file counts, and source level. Every value starts with "jtest."
 * except JTEST_OPENAI_FIX_RULE_ID_PROP, which is "rule.id".
 */
package com.ellelia.jtest.common.basic.constants;

/**
 * Telemetry events constants.
 */
public interface IJtestTelemetryEvents {
	String JTEST_BUILD_SYSTEM_DATA_EVENT = "jtest.test.configuration.run.data";
	String JTEST_BUILD_SYSTEM_TYPE = "jtest.build.system.type";
	String JTEST_BUILD_SYSTEM_VERSION = "jtest.build.system.version";
	String JTEST_FILES_IN_SCOPE_COUNT = "jtest.scoped.files.count";
	String JTEST_NUMBER_OF_FAILED_PARSED_FILES = "jtest.failed.parsed.files.count ";
	String JTEST_PROJECT_DATA_EVENT = "jtest.project.data";
	String JTEST_SOURCE_LEVEL = "jtest.source.level";
	String JTEST_OPENAI_FIX_GENERATE_EVENT = "jtest.ai.fix.generate";
	String JTEST_OPENAI_FIX_COPY_EVENT = "jtest.ai.fix.copy";
	String JTEST_OPENAI_FIX_RULE_ID_PROP = "rule.id";

}
