package com.ellelia.xtest.results.info;

/**
 * Standard interface for accessing information about data-driven test cases.
 */
public interface IDsTestCaseResult {

  /**
   * Returns the IDs of the test cases associated with this result.
   * See {@link ITestCaseResult the base result class} 
   * for a description of the testId format.
   */
  public String[] getTestCaseIds();

  /**
   * Returns the data associated with this data-driven test case.
   */
  public IDsTestCaseData getDsTestCaseData();

  /**
   * Returns the ID of the template test case associated with this result.
   */
  public String getDsTemplateTestId();

  /**
   * Returns the iteration of this result.
   */
  public int getIteration();
}
