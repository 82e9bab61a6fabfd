/*
 * Holds two names for the agent property that skips collecting test info, a short one and one with
 * a "jtest.agent." prefix, and sets DEFAULT_ENABLE_JACOCO_AGENT to false.
 */
package com.ellelia.jtest.common.basic.constants;

public interface IAgentProperiesConsts {
  
  public static final String SKIP_COLLECTING_TEST_INFO = "skipCollectingTestInfoData";
  public static final String JTEST_AGENT_SKIP_COLLECTING_TEST_INFO_DATA_PROPERTY = "jtest.agent.skipCollectingTestInfoData";
  
  public static final boolean DEFAULT_ENABLE_JACOCO_AGENT = false;

}
