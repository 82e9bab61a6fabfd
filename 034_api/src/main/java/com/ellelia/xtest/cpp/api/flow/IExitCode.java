package com.ellelia.xtest.cpp.api.flow;

/**
 * Exit codes returned by executed Testsuite commands etc.
 */
public interface IExitCode {

  /**
   * Generic codes
   */
  int OK = 0;
  /**
   * All error codes have the high bit 0x80 set, which keeps them apart from the analyzer step
   * codes below.
   */
  int ERROR_INVALID_COMMAND_LINE = 0x82;
  int ERROR_WORKSPACE_BUSY = 0x83;
  int ERROR_NO_EULA_ACCEPTED = 0x85;
  int ERROR_NO_LICENSE = 0x86;
  int ERROR_GENERIC = 0x87;
  
  /**
   * Code dedicated to {@link com.ellelia.xtest.cpp.api.flow.IFlowExecutor} related problems
   */
  int ERROR_TEST_CONFIG = 0x88;
  /**
   * The flow-related codes run on from 0x88 to 0x8C.
   */
  int ERROR_INPUT_SCOPE = 0x89;
  int ERROR_COMPILER_CONFIG = 0x8A;
  int ERROR_RULES_CONFIG = 0x8B;
  int ERROR_SETTINGS = 0x8C;
  
  /**
   * Generic codes related to code analyzer step
   */
  int SETUP_PROBLEM = 0x40;
  /**
   * Each analyzer step code is a single bit, so several can be combined into one value, for
   * example 0x02 | 0x04 = 0x06.
   */
  int VIOLATION_STATIC = 0x02;
  int VIOLATION_EXECUTION = 0x04;
}
