package com.ellelia.xtest.results.api;

import java.util.Set;

/**
 * A violation reported while executing tests.
 */
public interface IExecutionViolation extends IViolation {

  /**
   * Returns the id of the category of this violation.
   */
  public String getCategoryId();

  /**
   * Returns the properties of this violation.
   */
  public Set<String> getProperties();

  /**
   * Returns the id of the test case that reported this violation.
   */
  public String getTestCaseId();

  /**
   * Returns the id of the test that reported this violation.
   */
  public String getTestId();

}
