/*
 * Keys used by TelemetryReporter: the event name, and the compiler and input-extension property
 * keys of that event.
 */
package com.ellelia.xtest.cpp.flowexecutor.telemetry;

public interface ITelemetryConstants
{
  public static final String CPPTEST_ANALYSIS_CONFIGURATION_RUN_DATA = "cpptest.test.configuration.run.data";
  public static final String CPPTEST_ANALYSIS_COMPILER = "cpptest.analysis.compiler";
  public static final String CPPTEST_ANALYSIS_EXTRACTOR = "cpptest.analysis.build.options.source";
}
