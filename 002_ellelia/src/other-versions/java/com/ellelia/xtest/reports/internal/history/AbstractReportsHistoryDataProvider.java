/*
 * Base for history data providers, holding the data computer, the report start time, an optional
 * history start date and a patching flag. Each is set once by a constructor and read by subclasses
 * through accessors. isFilteredDate uses the start date to drop older history, and isValid is a
 * shared non-empty text check.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.Date;

public abstract class AbstractReportsHistoryDataProvider implements IReportsHistoryDataProvider {

  private final Date                         _historyStartDate;
  private final long                         _lReportStartTime;
  private final IReportsHistoryDataComputer  _dataComputer;
  private final boolean                      _bPatchingMode;
  
  /**
   * Same as the four-argument constructor with patching mode off.
   */
  protected AbstractReportsHistoryDataProvider( final IReportsHistoryDataComputer dataComputer, final long lReportTime, 
                                                final Date historyStartDate)
  {
    this( dataComputer, lReportTime, historyStartDate, false);
  }

  protected AbstractReportsHistoryDataProvider( final IReportsHistoryDataComputer dataComputer, final long lReportTime, 
                                                final Date historyStartDate, boolean bPatchingMode)
  {
    super();
    _historyStartDate = historyStartDate;
    _lReportStartTime = lReportTime;
    _dataComputer = dataComputer;
    _bPatchingMode = bPatchingMode;
  }
  
  public IReportsHistoryDataComputer getDataComputer() {
    return  _dataComputer;
  }

  /**
   * A date strictly before the history start date is filtered; a date equal to it is kept. With no
   * start date nothing is filtered.
   */
  protected boolean isFilteredDate( final Date date) {
    if( _historyStartDate == null)
      return false;
    return date.before( _historyStartDate);
  }
  
  protected boolean isPatchingMode() {
    return _bPatchingMode;
  }
  
  protected long getReportStartTime() {
    return _lReportStartTime;
  }

  protected Date getHistoryStartDate() {
    return _historyStartDate;
  }

  protected boolean isValid( final String sText) {
    if( (sText != null) && (sText.length() > 0)) {
      return true;
    } else {
      return false;
    }
  }
  
}
