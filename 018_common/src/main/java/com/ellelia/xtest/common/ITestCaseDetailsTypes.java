package com.ellelia.xtest.common;

/**
 * Defines the different types of detailed test cases.
 *
 */
public interface ITestCaseDetailsTypes
{
  /** Predefined test case type representing when the type of the test is not specified. */
  int DETAIL_DEFAULT = 0;

  /** Static analysis test. */
  int DETAIL_STATIC = 10;

  /**
   * Generic dynamic analysis test. For the specific dynamic analysis
   * types, see DETAIL_DYNAMIC_*
   */
  int DETAIL_DYNAMIC = 20;

  /** Dynamic analysis of an assertion that failed or passed. */
  int DETAIL_DYNAMIC_ASSERTION = 21;

  /** Dynamic analysis of messages for a dynamic report. */
  int DETAIL_DYNAMIC_REPORT = 22;
}
