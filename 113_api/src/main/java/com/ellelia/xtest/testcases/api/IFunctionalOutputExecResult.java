package com.ellelia.xtest.testcases.api;

/**
 * A detail of a functional test run that compares an output with its expected value.
 */
public interface IFunctionalOutputExecResult extends ITestCaseDetail {

  /**
   * Returns the status of the comparison, or <code>null</code>.
   */
  public String getStatus();

  /**
   * Returns the expected value, or <code>null</code>.
   */
  public String getExpected();

  /**
   * Returns the actual value, or <code>null</code>.
   */
  public String getActual();

  /**
   * Returns the id of the referenced detail, or <code>null</code>.
   */
  public String getIdRef();

}
