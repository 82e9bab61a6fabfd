package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.reports.ReportException;

/**
 * An interface to controll history data.
 */
public interface IReportsHistoryDataProvider {

  /**
   * Loads from external resource history data
   * @throws ReportException --  throws then external cvg history fails
   */
  public void loadHistoryData( ReportsHistoryGraph[] graphsData) throws ReportException;
  
  /**
   * Save current history data into external resource
   * @throws ReportException --  throws then external cvg history fails
   */
  public void saveCurrentHistoryData( ReportsHistoryGraph[] graphsData) throws ReportException;
  
  /**
   * Return HistoryDataComputer instance;
   * @return --  HistoryDataComputer instance
   */
  public IReportsHistoryDataComputer getDataComputer();
  
  /**
   * Return current data;
   * @return --  current data
   */
  public String getCurrentXValue();  
}
