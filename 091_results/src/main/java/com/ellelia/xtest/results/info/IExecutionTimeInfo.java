package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Standard interface for accessing test execution time information.
 */
public interface IExecutionTimeInfo extends ILegacyResult {

  /**
   * Result ID string.
   */
  public static final String RESULT_ID = "IExecutionTimingInfo";

  /**
   * Returns an array with identifiers of the tests cases whose
   * execution time is available.
   * @return an array of test case identifiers
   */
  public String [] getTestcaseIdentifiers ();

  /**
   * Returns the time it took to execute the test case.
   * @param testcaseId the test case identifier
   * @return a Long instance with the execution time
   * @see #getTestcaseIdentifiers
   */
  public Long getTestcaseExecutionTime ( String testcaseId );

}
