package com.ellelia.xtest.results.info;

/**
 * Implemented by objects that carry information tied to one test case.
 */
public interface ITestCaseInfo {

  /**
   * Returns the ID of the test case to which this info relates.
   */
  public String getTestId();

}
