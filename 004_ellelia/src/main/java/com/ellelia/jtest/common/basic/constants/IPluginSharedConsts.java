package com.ellelia.jtest.common.basic.constants;

/**
 * Outcome and data types shared with plugins.
 *
 */
public interface IPluginSharedConsts
{
  /** JUnit XML test outcome format */
  String TEST_OUTCOME_JUNIT_TYPE = "junit";

  /** Test info mapping from test case to files being analyzed. */
  String TEST_INFO_OUTCOME_TYPE = "junit.listener";

  /** Properties of Jtest agent */
  String JTEST_AGENT_PROPERTIES_TYPE = "agent.properties";

}
