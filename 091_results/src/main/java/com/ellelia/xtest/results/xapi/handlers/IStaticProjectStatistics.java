package com.ellelia.xtest.results.xapi.handlers;

/**
 * Static analysis statistics of one project.
 */
public interface IStaticProjectStatistics {

  public int getTotalErrors();

  /**
   * Errors counted for the given author only.
   */
  public int getTotalErrors( String sAuthor );

  public int getSuppressedErrors();

  public int getQFixErrors();

  public int getTotalFiles();

  public int getCoveredFilesCount();

  public int getTotalLines();

  public int getCoveredLines();

  public int getFACheckedFilesCount();

  /**
   * Counterpart of getFACheckedFilesCount.
   */
  public int getFATotalFilesCount();

}
