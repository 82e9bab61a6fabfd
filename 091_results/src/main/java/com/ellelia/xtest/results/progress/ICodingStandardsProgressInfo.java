package com.ellelia.xtest.results.progress;

/**
 * Represents progress data for output from the coding standards test.
 */
public interface ICodingStandardsProgressInfo extends IProgressInfo
{
  /**
   * Returns the number of testables checked.
   */
  public int getTestablesChecked();

  /**
   * Returns the number of testables skipped.
   */
  public int getTestablesSkipped();

  /**
   * Tells if reached max errors count limit.
   */
  public boolean hasMaxErrors();

  /**
   * Returns the number of static analysis errors found.
   */
  public int getErrors();

  /**
   * Returns the number of static analysis errors suppressed by an annotation.
   */
  public int getSuppressions();

  /**
   * Returns the number of lines checked.
   */
  public int getLinesChecked();

  /**
   * Returns number of rules violated. 
   */
  public int getNumRulesViolated();

  /**
   * Returns the number of testables that failed to build.
   */
  public int getTestablesFailed();

  /**
   * Adds to the total number of files for test.
   */
  public void addTotalFiles(int totalFiles);

  /**
   * Sets a handler to listen to testable start/stop events.
   */
  public void setTestableProgressListener(ITestableProgressListener listener);

}
