package com.ellelia.xtest.results.progress;

/**
 * Progress data for testing scope.
 */
public interface IScopeProgressInfo extends IProgressInfo
{

  /**
   * Returns the total number of files to be tested.
   */
  public int getTotalFiles();

  /**
   * Returns the total number of files that have been filtered from the scope.
   */
  public int getFilteredFiles();
  
  /**
   * Returns the total number of lines to be tested.
   */
  public int getTotalLines();

  /**
   * Returns the total number of lines that have been filtered from the scope.
   */
  public int getFilteredLines();
  
  /**
   * Returns the total number of files that have been excluded from the scope.
   */
  public int getExcludedFiles();

}
