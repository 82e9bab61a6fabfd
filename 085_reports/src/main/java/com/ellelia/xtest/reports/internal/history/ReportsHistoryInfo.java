/*
 * Stores a graph's history as a map from category to x value to y value. The injected data
 * computer decides how values merge, what the default is and how two values differ. Adding merges
 * a new y value with the one already stored, while replacing ignores the stored one. Reads gather
 * the x values of every category in the order the computer sets.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds history data for a number of user defined categories.
 */
public class ReportsHistoryInfo implements IReportsHistoryInfo {

  private Map _categories = null;
  private IReportsHistoryDataComputer _dataComputer = null;
  
  /**
   * Constructor.
   * @param dataComputer   user defined data computer
   */
  public ReportsHistoryInfo( IReportsHistoryDataComputer dataComputer ){
    _categories = new HashMap();     
    _dataComputer = dataComputer;     
  }
  
  @Override
  public void addInfo( String sCategory, String sXValue, String sYValue ) {
    doUpdate( sCategory, sXValue, sYValue, false );
  }
  
  @Override
  public void replaceInfo( String sCategory, String sXValue, String sYValue ){
    doUpdate( sCategory, sXValue, sYValue, true );
  }
  
  private void doUpdate( String sCategory, String sXValue, String sYValue, boolean bReplace ){
    Map categoryValues = (Map)_categories.get( sCategory );
    // A category map is created on its first write, so reads of an unseen category fall back to
    // the default.
    if ( categoryValues == null ) {
      categoryValues = new HashMap();
      _categories.put( sCategory, categoryValues );
    }
    
    String sLastYValue = (String)categoryValues.get( sXValue );
    // Replace passes null as the stored value, so the computer sees only the new one. A null
    // result leaves the map unchanged.
    String sNewValue = _dataComputer.computeYValue( ( bReplace ? null : sLastYValue ), sYValue );
    
    if ( sNewValue != null ){
      categoryValues.put( sXValue, sNewValue );        
    }
  }

  @Override
  public String[] getXValues() {   
    // The sorted set drops duplicates: categories holding {a, b} and {b, c} give a, b and c, in
    // comparator order.
    Set dates = new TreeSet( _dataComputer.getXValuesComaparator() );
    Set categoriesEntrySet = _categories.entrySet();
    for ( Iterator entryIterator = categoriesEntrySet.iterator(); entryIterator.hasNext(); ){
      Map.Entry entry = (Map.Entry)entryIterator.next();
      Map categoryDates = (Map)entry.getValue();
      dates.addAll( categoryDates.keySet() );
    }    
    return (String[])dates.toArray( new String[ dates.size()] );
  }
  
  @Override
  public String[] getCategories() {
    return (String[])_categories.keySet().toArray( new String[_categories.size() ]);
  }

  @Override
  public String getYValue( String sCategory, String sXValue, boolean bReturnDefaultVal ) {          
    // Null arguments and missing entries yield the computer's default if one is requested, and
    // null otherwise.
    String sDefaultReturnValue = bReturnDefaultVal ? _dataComputer.getDefaultYValue() : null;
    if ( sCategory == null || sXValue == null ){
      return sDefaultReturnValue;
    }
    Map categoryValues = (Map)_categories.get( sCategory );
    if ( categoryValues == null ) {
      return sDefaultReturnValue;
    }    
    String sYValue = (String)categoryValues.get( sXValue );
    return sYValue != null ? sYValue : sDefaultReturnValue;
  }

  @Override
  public String getYValuesDelta( String sCategory, String xValue1, String xValue2 ) {
    String sYValue1 = getYValue( sCategory, xValue1, true );
    String sYValue2 = getYValue( sCategory, xValue2, true );    
    // Both ends fall back to the default, so missing points reach the computer as null only if the
    // default itself is null.
    return _dataComputer.computeDifference( sYValue1, sYValue2 );
  }
  
}
