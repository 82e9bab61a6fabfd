/*
 * Keeps one history info per author, each built with the same data computer.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.HashMap;
import java.util.Map;

public class AuthorsReportsHistoryInfo implements IAuthorsReportsHistoryInfo {

	private final Map _authorsData = new HashMap();
	
	private IReportsHistoryDataComputer _dataComputer = null;
	
	public AuthorsReportsHistoryInfo(IReportsHistoryDataComputer dataComputer){
		_dataComputer = dataComputer;	
	}
	
	/**
	 * Creates and stores the entry on first request, so merely asking for an author makes it
	 * appear in getAuthors.
	 */
	public IReportsHistoryInfo getReportsHistoryInfo(String sAuthor){
		ReportsHistoryInfo info = (ReportsHistoryInfo)_authorsData.get(sAuthor);
			
		if(info == null){
			info = new ReportsHistoryInfo(_dataComputer);
			_authorsData.put(sAuthor, info);
		}
		
		return info;
	}
	
	/**
	 * The order follows the HashMap and is not guaranteed.
	 */
	public String[] getAuthors(){
		return (String[])_authorsData.keySet().toArray(new String[_authorsData.size()]);
	}
}
