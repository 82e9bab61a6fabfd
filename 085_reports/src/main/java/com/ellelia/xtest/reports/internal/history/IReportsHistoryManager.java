package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.reports.ReportException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds history graphs across a run: loadHistory pulls earlier data in, addInfo and replaceInfo
 * collect new values, storeHistory writes them into a DOM element, and only saveHistory persists
 * them to the external resource.
 */
public interface IReportsHistoryManager {
  
  /**
   * Loads external history data and stores it
   * @throws ReportException
   */
  public void loadHistory() throws ReportException;
  
  /**
   * Stores data in HistoryGraphs history.
   * It doesn't write it to external resources !! Have to call saveHistory to be safe.
   * @param document  on which new history will be created
   * @return the created history element
   */
  public Element storeHistory( Document document ) throws ReportException;  
  
  /**
   * Adds info to current history data
   * @param sGraphId  where to add
   * @param sInfo     what to add
   */
  public void addInfo( String sGraphId, String sInfo );
  
  /**
   * Replaces info to current history data
   * @param sGraphId  where to add
   * @param sInfo     what to add
   */
  public void replaceInfo( String sGraphId, String sInfo );  
  
  /**
   * Adds info to current author history data
   * @param sGraphId  where to add
   * @param sAuthor   which author
   * @param sInfo     what to add
   */
  public void addAuthorInfo( String sGraphId, String sAuthor, String sInfo );
  
  /**
   * Saves current history data
   * @throws ReportException if saving somehow fails
   */
  public void saveHistory() throws ReportException;  
  
}
