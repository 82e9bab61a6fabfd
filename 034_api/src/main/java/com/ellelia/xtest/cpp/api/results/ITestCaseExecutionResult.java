/*
 * A result for one test event, with test case id, name, location and an int status taken from the
 * constants below.
 */
package com.ellelia.xtest.cpp.api.results;

import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;

public interface ITestCaseExecutionResult extends IResult {
  
  /**
   * Each state after UNKNOWN is a distinct power of two, for example TEST_CASE_FAILED is 1 << 4 =
   * 16, so bit masks can combine and test them.
   */
  public static final int UNKNOWN              = 0;
  public static final int TESTS_STARTED        = 1;
  public static final int TESTS_FINISHED       = 1 << 1;
  public static final int TEST_CASE_STARTED    = 1 << 2;
  public static final int TEST_CASE_SUCCESSED  = 1 << 3;
  public static final int TEST_CASE_FAILED     = 1 << 4;
  public static final int TEST_CASE_SKIPPED    = 1 << 5;
  public static final int TEST_CASE_ERROR      = 1 << 6;
  public static final int ROOT_TEST_SUITE_STARTED = 1 << 7;

  String getTestCaseId();
  
  String getTestCaseName();
  
  int getResult();

  IResultLocation getLocation();
}
