package com.ellelia.xtest.results.info;

/**
 * Provides access to data related to test cases in terms of 
 * data-driven tests.
 */
public interface IDsTestCaseData {

  /**
   * Returns the ID of the template test case.
   */
  public String getDsTemplateTestId();

  /**
   * Returns the ordinal number of this iteration.
   */
  public int getIteration();

  /**
   * Returns the textual representation of the test parameters 
   * assigned to this iteration.
   */
  public String getTestParameters();

}
