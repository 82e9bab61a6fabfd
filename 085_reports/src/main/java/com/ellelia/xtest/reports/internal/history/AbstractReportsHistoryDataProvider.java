/*
 * Holds the settings that every history data provider shares: the data computer, the report start
 * time, an optional history start date and a patching flag. These are fixed at construction, and
 * subclasses read them through protected getters.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.Date;

public abstract class AbstractReportsHistoryDataProvider implements IReportsHistoryDataProvider{
	 
	private final Date _historyStartDate;
	
	private final long _lReportStartTime;
	
	private final IReportsHistoryDataComputer _dataComputer;
	
	private final boolean _bPatchingMode;

	
	/**
	 * Same as the full constructor with patching mode off.
	 */
	protected AbstractReportsHistoryDataProvider(IReportsHistoryDataComputer dataComputer, long lReportTime, Date historyStartDate){
		this(dataComputer, lReportTime, historyStartDate, false);		
	}
		
	protected AbstractReportsHistoryDataProvider(IReportsHistoryDataComputer dataComputer, long lReportTime, Date historyStartDate, boolean bPatchingMode){				
		_historyStartDate = historyStartDate;
		_lReportStartTime = lReportTime;
		_dataComputer = dataComputer;
		_bPatchingMode = bPatchingMode;
	}
	
	@Override
	public IReportsHistoryDataComputer getDataComputer() {
		return _dataComputer;
	}
	
	/**
	 * A date strictly earlier than the history start date is filtered out. With no start date,
	 * nothing is filtered, and a null date is then never dereferenced.
	 */
	protected boolean isFilteredDate (final Date date) {
		   if(_historyStartDate == null)
			   return false;
		   
		   return date.before(_historyStartDate);
	}


	protected boolean isPatchingMode() {
		return _bPatchingMode;
	}

	
	protected long getReportStartTime(){
		return _lReportStartTime;
	}
	
	protected Date getHistoryStartDate(){
		return _historyStartDate;
	}
	
	/**
	 * True only for a non-null string with at least one character, so a string of spaces counts as
	 * valid.
	 */
	protected boolean isValid(String sText) {
		if (sText != null && sText.length() > 0) {
			return true;
		}
		return false;
	}

}
