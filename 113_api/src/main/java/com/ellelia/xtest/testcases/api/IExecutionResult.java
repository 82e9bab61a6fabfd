package com.ellelia.xtest.testcases.api;

import com.ellelia.xtest.results.api.IAttributedResult;

import java.util.Set;

/**
 * The result of running one test case.
 */
public interface IExecutionResult extends IAttributedResult {

  /**
   * The outcome of a test case run.
   */
  public enum Status {
    /**
     * Incomplete is kept apart from Failed. getStatus may also return null when the outcome is
     * unknown, so callers must handle null besides these three values.
     */
    Passed, Failed, Incomplete
  }

  /**
   * Returns the id of the analyzer that ran the test.
   */
  public String getAnalyzerId();

  /**
   * Returns the test that was run.
   */
  public ITestArtifact getTest();

  /**
   * Returns the id of the test case.
   */
  public String getTestCaseId();

  /**
   * Returns the name of the test case.
   */
  public String getTestCaseName();

  /**
   * Returns the outcome of the run, or <code>null</code> if not known.
   */
  public Status getStatus();

  /**
   * Returns the start time in ms, or <code>null</code>.
   */
  public Long getStartTime();

  /**
   * Returns the execution time in ms, or <code>null</code>.
   */
  public Long getExecutionTime();

  /**
   * Returns the properties of the run.
   */
  public Set<String> getProperties();

  /**
   * Returns the details reported by the run, or <code>null</code>.
   */
  public ITestCaseDetail[] getDetails();

}
