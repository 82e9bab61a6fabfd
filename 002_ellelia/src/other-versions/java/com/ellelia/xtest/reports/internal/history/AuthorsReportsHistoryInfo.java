/*
 * Keeps one ReportsHistoryInfo per author, created on first request, all sharing the same data
 * computer. Asking for an author thus registers it, and getAuthors lists every author asked for so
 * far, in hash-map order.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.HashMap;
import java.util.Map;

public class AuthorsReportsHistoryInfo implements IAuthorsReportsHistoryInfo {
  private final Map  _authorsData         = new HashMap();
  private IReportsHistoryDataComputer  _dataComputer      = null;

  public AuthorsReportsHistoryInfo( final IReportsHistoryDataComputer dataComputer) {
    super();
    _dataComputer = dataComputer;
  }

  public IReportsHistoryInfo getReportsHistoryInfo( final String sAuthor) {
    ReportsHistoryInfo info = (ReportsHistoryInfo)_authorsData.get( sAuthor);

    if( info == null) {
      info = new ReportsHistoryInfo( _dataComputer);
      _authorsData.put( sAuthor, info);
    }

    return info;
  }

  public String[] getAuthors() {
    return (String[])_authorsData.keySet().toArray( new String[_authorsData.size()]);
  }
}
