/*
 * Declares a factory that tells whether report history is available and creates history data
 * providers for a configuration name, a time value, an execution date and a tag.
 */
package com.ellelia.xtest.reports;

import com.ellelia.xtest.reports.internal.history.IReportsHistoryDataProvider;

import java.util.Date;

public interface IReportsHistoryProvidersFactory {

  public boolean isHistoryAvailable();
  
  public IReportsHistoryDataProvider createHistoryDataProvider( String confName, long sTime,
                                                                Date executionDate, String tag );
  
  /**
   * Takes the same inputs as the four-argument form, plus a flag that controls whether a SOAP
   * query is made.
   */
  public IReportsHistoryDataProvider createHistoryDataProvider( String confName, long sTime, 
                                                                Date executionDate, String tag,
                                                                boolean doSoapQuery );
}
