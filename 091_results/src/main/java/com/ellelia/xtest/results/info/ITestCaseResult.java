package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Standard interface for accessing information about test cases.
 */
public interface ITestCaseResult extends ILegacyResult {

  /**
   * Possible status type.
   */
  public static final int UNKNOWN = 0;

  /**
   * Possible status type.
   */
  public static final int TESTS_STARTED = 0x0001;

  /**
   * Possible status type.
   */
  public static final int TESTS_FINISHED = 0x0002;

  /**
   * Possible status type.
   */
  public static final int TEST_CASE_STARTED = 0x0004;

  /**
   * Possible status type.
   */
  public static final int TEST_CASE_SUCCESSED = 0x0008;

  /**
   * Possible status type.
   */
  public static final int TEST_CASE_FAILED = 0x0010;

  /**
   * Possible status type.
   */
  public static final int TEST_CASE_SKIPPED = 0x0020;

  /**
   * Possible status type.
   */
  public static final int TEST_CASE_ERROR = 0x0040;

  /**
   * Possible status type.
   */
  public static final int ROOT_TEST_SUITE_STARTED = 0x0080;

  /**
   * Result ID string.
   */
  public static final String RESULT_ID = "ITestCaseResult";

  /**
   * Returns an array of test case IDs associated with this result.
   * @return test case IDs
   */
  public String[] getTestCaseIds();

  /**
   * Returns the type associated with this result.
   * @return an integer-based type representing given status of test case(s).
   * @see #TESTS_STARTED
   * @see #TESTS_FINISHED
   * @see #TEST_CASE_STARTED
   * @see #TEST_CASE_SUCCESSED
   * @see #TEST_CASE_FAILED
   * @see #TEST_CASE_SKIPPED
   * @see #TEST_CASE_ERROR
   */
  public int getType();

  /**
   * Returns the name of the project to which this result has been run
   * @return the name of the project
   */
  public String getProjectName();
}
