/*
 * Routes each session's values into a fixed array of graphs. Every add or replace call is offered
 * to each graph that accepts the category, tagged with the provider's current X value. Loading and
 * saving hand that same array to the data provider, and storeHistory gathers each graph's XML
 * under one History element. Subclasses build the graphs and pass them in through the constructor.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.reports.ReportException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractReportsHistoryManager implements IReportsHistoryManager, IReportsHistoryConstants {

    private final IReportsHistoryDataProvider _historyDataProvider;
    
    private final ReportsHistoryGraph[] _aGraphs;
    
    protected AbstractReportsHistoryManager(IReportsHistoryDataProvider dataProvider, ReportsHistoryGraph[] aGraphs){
    	_historyDataProvider = dataProvider;
    	_aGraphs = aGraphs;
    }
    
    /**
     * One value may land in several graphs or in none. The provider's current X value is fetched
     * again for each matching graph.
     */
    public void addAuthorInfo(String sAuthor, String sCategory, String sYValue){
    	for(ReportsHistoryGraph graph : _aGraphs){
    		if(graph.isAuthorsCategorySupported(sCategory)){
    			graph.addNewAuthorsInfo(sAuthor, sCategory, _historyDataProvider.getCurrentXValue(), sYValue);
    		}
    	}
    }
    
    public void addInfo (String sCategory, String sYValue){
    	for(ReportsHistoryGraph graph : _aGraphs){
    		if(graph.isCategorySupported(sCategory)){
    			graph.addNewSummaryInfo(sCategory,_historyDataProvider.getCurrentXValue(), sYValue);
    		}
    	}
    }
    
    /**
     * Works like addInfo but asks each matching graph to replace the value at the current X rather
     * than add a new one.
     */
    public void replaceInfo (String sCategory, String sYValue){
    	for(ReportsHistoryGraph graph : _aGraphs){
    		if(graph.isCategorySupported(sCategory)){
    			graph.replaceNewSummaryInfo(sCategory, _historyDataProvider.getCurrentXValue(), sYValue);
    		}
    	}
    }
    
    /**
     * The provider fills the same graph objects that the add methods later write into.
     */
    public void loadHistory() throws ReportException{
    	_historyDataProvider.loadHistoryData(_aGraphs);
    }

    public void saveHistory() throws ReportException{
    	_historyDataProvider.saveCurrentHistoryData(_aGraphs);    	
    }
    
    /**
     * Graphs that return null add nothing, so the result can be an empty History element. The
     * element is created in the given document but not attached to it here.
     */
    public Element storeHistory(Document document){
    	
    	Element historyElement = document.createElement("History");
    	for(ReportsHistoryGraph graph : _aGraphs){
    		final Element graphHistory = graph.storeHistory(document);    		
    		if(graphHistory != null){
    			historyElement.appendChild(graphHistory);
    		}
    	}
    	
    	return historyElement;
    }
    
    /**
     * Returns the manager's own array, so callers that change its slots change the manager's
     * graphs.
     */
    public ReportsHistoryGraph[] getGraphs(){
    	return _aGraphs;
    }
    
    
    /**
     * The first graph whose id matches wins. If no graph matches, including when the id is null, a
     * warning is logged and null is returned.
     */
    public ReportsHistoryGraph getReportsHistoryGraph(String sGraphId){
    	for(ReportsHistoryGraph graph : _aGraphs){
    		if(graph.getGraphId().equals(sGraphId)){
    			return graph;
    		}
    	}
    	
    	Logger.getLogger().warn("Reports history graph not founf for ID: " + sGraphId); //$NON-NLS-1$
    	return null;
    }
    

   
}
