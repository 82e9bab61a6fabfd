/*
 * Base history manager that fans data out to a fixed array of graphs and delegates persistence to
 * a data provider. Each add or replace call goes only to graphs that declare support for the
 * category, tagged with the provider's current X value. loadHistory and saveHistory hand the whole
 * graph array to the provider, and storeHistory collects each graph's XML into one History
 * element.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.reports.ReportException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractReportsHistoryManager implements IReportsHistoryManager {

  private final IReportsHistoryDataProvider  _historyDataProvider;
  private final ReportsHistoryGraph[]        _aGraphs;

  /**
   * Keeps the given array itself, not a copy; getGraphs hands back the same array, so changes made
   * through it are seen here.
   */
  protected AbstractReportsHistoryManager( final IReportsHistoryDataProvider dataProvider, final ReportsHistoryGraph[] 
                                         aGraphs) 
  {
    super();
    _historyDataProvider = dataProvider;
    _aGraphs = aGraphs;
  }

  /**
   * Author data is routed by isAuthorsCategorySupported, a test separate from the summary one used
   * by addInfo, so one category can reach different graphs in the two calls.
   */
  public void addAuthorInfo( final String sAuthor, final String sCategory, final String sYValue) {
    ReportsHistoryGraph graph;
    for (final ReportsHistoryGraph g : this._aGraphs) {
      graph = g;
      if( graph.isAuthorsCategorySupported( sCategory)) {
        graph.addNewAuthorsInfo( sAuthor, sCategory, _historyDataProvider.getCurrentXValue(), sYValue);
      }
    }
  }

  public void addInfo( final String sCategory, final String sYValue) {
    ReportsHistoryGraph graph;
    for (final ReportsHistoryGraph g : this._aGraphs) {
      graph = g;
      if( graph.isCategorySupported( sCategory)) {
        graph.addNewSummaryInfo( sCategory, _historyDataProvider.getCurrentXValue(), sYValue);
      }
    }
  }

  /**
   * Same routing as addInfo, but through each graph's replace method instead of its add method.
   */
  public void replaceInfo( final String sCategory, final String sYValue) {
    ReportsHistoryGraph graph;
    for (final ReportsHistoryGraph g : this._aGraphs) {
      graph = g;
      if( graph.isCategorySupported( sCategory)) {
        graph.replaceNewSummaryInfo( sCategory, _historyDataProvider.getCurrentXValue(), sYValue);
      }
    }
  }

  public void loadHistory() throws ReportException {
    _historyDataProvider.loadHistoryData( _aGraphs);
  }

  public void saveHistory() throws ReportException {
    _historyDataProvider.saveCurrentHistoryData( _aGraphs);
  }

  /**
   * Graphs that return null are skipped, so the History element may be empty but is still
   * returned.
   */
  public Element storeHistory( final Document document) {
    final Element historyElement = document.createElement( "History");
    ReportsHistoryGraph graph;
    for (final ReportsHistoryGraph g : this._aGraphs) {
      graph = g;
      Element graphHistory = graph.storeHistory( document);
      if( graphHistory != null) {
        historyElement.appendChild( graphHistory);
      }
    }
    
    return historyElement;    
  }

  public ReportsHistoryGraph[] getGraphs() {
    return _aGraphs;
  }

  /**
   * Returns the first graph whose ID equals sGraphId; when none matches it logs a warning and
   * returns null, so callers must check.
   */
  public ReportsHistoryGraph getReportsHistoryGraph( final String sGraphId) {
    for (final ReportsHistoryGraph graph : this._aGraphs) {
      if( graph.getGraphId().equals( sGraphId)) {
        return graph;
      }
    }
    Logger.getLogger().warn( "Reports history graph not founf for ID: " + sGraphId);
    return null;
  }
  
}
