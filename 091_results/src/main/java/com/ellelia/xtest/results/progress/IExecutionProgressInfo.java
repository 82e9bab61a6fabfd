package com.ellelia.xtest.results.progress;

/**
 * Represents progress data for test execution.
 */
public interface IExecutionProgressInfo extends IProgressInfo
{

  /**
   * Increments the number of violations of the report of the specified source.
   */
  public void processViolations( int iViolations, int iSource );

  /**
   * Returns the number of violations, either published or unpublished.
   */
  public int getCount( int iSource );

  /**
   * Increments the number of finished launches.
   */
  public void launchCompleted();

  /**
   * Returns the number of finished launches.
   */
  public int getLaunchsCompleted();

  /**
   * Increments the total number of tests to be executed.
   */
  public void incTotalTests( int iAmount );

  /**
   * Enables a test result type.
   */
  public void enableTestResultStatus( int iStatus );

  /**
   * Increments a property for a test with the specified status.
   */
  public void processTest( int iStatus );

  /**
   * Returns number of all tests (successful, errors, failed).
   */
  public int getCompletedTests();

  /**
   * Returns the number of successful test executions.
   */
  public int getSucceededTests();

  /**
   * Returns the number of failed test executions. An execution is failed when the compilation of test code or testable 
   * failed or the test raised an unexpected exception.
   */
  public int getFailedTests();

  /**
   * Returns the number of errors during test executions. An error is a test case result when the code is not compiled.
   */
  public int getErrorTests();

  /**
   * Tests if tracking errors is enabled.
   */
  public boolean isErrorTypeEnabled();

  /**
   * Returns the number of skipped test executions.
   */
  public int getSkippedTests();

  /**
   * Returns total number of tests. The value is the sum of successful, failed and skipped test executions.
   */
  public int getTotalTests();
}
