/*
 * Treats X values as dates and Y values as integer counts that add up: combining a new Y with an
 * old one sums them. Dates are shown in a destination pattern, "MM-dd-yy" by default. The
 * comparator parses X values with that same pattern, so it can only order values already in that
 * format.
 */
package com.ellelia.xtest.reports.internal.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class AccumulativeDateToIntDataComputer implements IReportsHistoryDataComputer{
	
	private  Comparator _dateCompartor;
	
	private String _sDateFormat;
	
	public AccumulativeDateToIntDataComputer(){
		this("MM-dd-yy");		 //$NON-NLS-1$
	}
	
	public AccumulativeDateToIntDataComputer(String sDateDestinationFormat){
		_dateCompartor = new DateComparator(sDateDestinationFormat);
		_sDateFormat = sDateDestinationFormat;
	}
	
	/**
	 * An empty or non-numeric added value gives null. A missing or non-numeric old value yields
	 * the added value alone. For example, old "3" and added "4" give "7". The sum is plain int
	 * arithmetic.
	 */
	public String computeYValue(String sOldYValue, String sAddedYValue){
		if(sAddedYValue == null || sAddedYValue.length() <= 0){
			return null;
		}
		
		int addedYValue = 0;
		try {
			addedYValue = Integer.parseInt(sAddedYValue);
		} catch (NumberFormatException parseEx) {
			return null;
		}
		
		if(sOldYValue == null || sOldYValue.length() <= 0){
			return String.valueOf(addedYValue);
		}
		
		int oldYValue = 0;
		try {
			oldYValue = Integer.parseInt(sOldYValue);
		} catch (NumberFormatException parseEx) {
			return String.valueOf(addedYValue);
		}
			
		return String.valueOf(addedYValue + oldYValue);
	}

	
	public Comparator getXValuesComaparator() {
		return _dateCompartor;
	}
	

	public String getDefaultYValue() {
		return ZERO_CHAR;
	}

	
	/**
	 * Parses the stored history date and re-renders it in the destination pattern.
	 */
	public String getFormattedXValue(String sXValue) {
		
		if(sXValue == null){
			return null;
		}
		
		return ReportsHistoryUtil.formatTime(ReportsHistoryUtil.parseHistoryDate(sXValue), _sDateFormat );
	}
	
	
	/**
	 * Returns second minus first, with a null side counted as 0; for example "5" and "8" give "3".
	 * If either side is non-numeric, the error is logged and "0" is returned.
	 */
	public String computeDifference (String  sYValue1, String sYValue2){
		int delta = 0;
		try {
			int prevValue = 0;
			if (sYValue1 != null) {
				prevValue = Integer.parseInt(sYValue1);
			}

			int currValue = 0;
			if (sYValue2 != null) {
				currValue = Integer.parseInt(sYValue2);
			}

			delta = currValue - prevValue;
		} catch (NumberFormatException nfe) {
			Logger.getLogger().error("Expected string with int values: " + sYValue1 + ", " + sYValue2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return String.valueOf(delta);				
	}


	private final static String ZERO_CHAR = "0";
	
	
	/**
	 * Non-string arguments, or strings that fail to parse, compare as equal (0).
	 */
	private static final class DateComparator implements Comparator {
		
		private String _sComparatorDateFormat  = null;
		
		private DateComparator(String sDateFormat){
			_sComparatorDateFormat = sDateFormat;
		}
		
		public int compare(Object o1, Object o2) {
			int retval = 0;

			if (o1 instanceof String && o2 instanceof String) {
				String sInfo1 = (String) o1;
				String sInfo2 = (String) o2;
				// A new formatter is made on each call because SimpleDateFormat keeps mutable
				// state and is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat(_sComparatorDateFormat);
				try {
					Date date1 = sdf.parse(sInfo1);
					Date date2 = sdf.parse(sInfo2);

					retval = date1.compareTo(date2);
				} catch (ParseException pExc) {
					Logger.getLogger().error(pExc);
				}

			}
			return retval;
		}

	}

}
