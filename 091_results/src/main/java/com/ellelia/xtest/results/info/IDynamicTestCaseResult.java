package com.ellelia.xtest.results.info;

/**
 * Standard interface for accessing information about dynamic test cases.
 */
public interface IDynamicTestCaseResult extends ITestCaseResult {

  /**
   * Returns the ID of this dynamic test case.
   */
  public String getDynamicTestId();

  /**
   * Returns the ID of the dynamic suite to which this 
   * dynamic test case belongs.
   */
  public String getSuiteId();
  
}
