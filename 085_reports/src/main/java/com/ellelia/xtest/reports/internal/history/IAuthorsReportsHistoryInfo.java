package com.ellelia.xtest.reports.internal.history;

/**
 * Authors history information interface.
 * @see IReportsHistoryInfo
 */
public interface IAuthorsReportsHistoryInfo{
  /**
   * Returns authors names.
   */
  public String[] getAuthors();

  /**
   * Returns <code>IReportsHistoryInfo</code> of given author.
   * @param sAuthorName author name
   */
  public IReportsHistoryInfo getReportsHistoryInfo( String sAuthorName );
}
