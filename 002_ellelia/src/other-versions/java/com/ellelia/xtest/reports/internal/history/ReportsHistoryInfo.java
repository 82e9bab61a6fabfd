/*
 * Stores Y values per category and X value as nested maps, from category to X value to Y string.
 * Every write goes through the data computer, which decides how a new value combines with the
 * stored one, and reads fall back to the computer's default when asked. getXValues merges the X
 * values of all categories into one order given by the computer's comparator. getYValuesDelta
 * feeds two stored values to the computer's difference rule.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ReportsHistoryInfo implements IReportsHistoryInfo {
  private Map  _categories   = null;
  private IReportsHistoryDataComputer  _dataComputer    = null;

  public ReportsHistoryInfo( final IReportsHistoryDataComputer dataComputer) {
    super();
    _categories = new HashMap();
    _dataComputer = dataComputer;
  }

  public void addInfo( final String sCategory, final String sXValue, final String sYValue) {
    doUpdate( sCategory, sXValue, sYValue, false);
  }

  /**
   * Passes null as the old value, so the computer sees no prior value and the result depends on
   * sYValue alone.
   */
  public void replaceInfo( final String sCategory, final String sXValue, final String sYValue) {
    doUpdate( sCategory, sXValue, sYValue, true);
  }

  /**
   * The category map is created before the value is computed, so a category appears in
   * getCategories even when the computer returns null and nothing is stored for it. A null result
   * leaves any earlier value in place.
   */
  private void doUpdate( final String sCategory, final String sXValue, final String sYValue, 
    final boolean bReplace ) 
  {
    Map categoryValues = (Map)_categories.get( sCategory);
    if( categoryValues == null) {
      categoryValues = new HashMap();
      _categories.put( sCategory, categoryValues);
    }

    String sLastYValue = (String)categoryValues.get( sXValue);

    String sNewValue = _dataComputer.computeYValue( (bReplace ? null : sLastYValue), sYValue);

    if( sNewValue != null) {
      categoryValues.put( sXValue, sNewValue);
    }
  }

  /**
   * Builds a sorted union of every category's X values; values the comparator ranks equal appear
   * only once.
   */
  public String[] getXValues() {
    final Set dates = new TreeSet( _dataComputer.getXValuesComaparator());

    final Set categoriesEntrySet = _categories.entrySet();
    for( final Iterator entryIterator = categoriesEntrySet.iterator(); entryIterator.hasNext();) {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      final Map categoryDates = (Map)entry.getValue();

      dates.addAll( categoryDates.keySet());
    }

    return (String[])dates.toArray( new String[dates.size()]);
  }

  public String[] getCategories() {
    return (String[])_categories.keySet().toArray( new String[_categories.size()]);
  }

  /**
   * A null category or X value, an unknown category or a missing X value all give the default when
   * bReturnDefaultValue is true, and null otherwise.
   */
  public String getYValue( final String sCategory, final String sXValue, final boolean bReturnDefaultValue) {
    final String sDefaultReturnValue = bReturnDefaultValue ? _dataComputer.getDefaultYValue() : null;
    if(( sCategory == null) || (sXValue == null)) {
      return sDefaultReturnValue;
    }

    Map categoryValues = (Map)_categories.get( sCategory);
    if( categoryValues == null) {
      return sDefaultReturnValue;
    }

    final String sYValue = (String)categoryValues.get( sXValue);
    return (sYValue != null) ? sYValue : sDefaultReturnValue;
  }

  /**
   * Both values use the default when missing, so with the accumulating computer a missing earlier
   * point counts as "0".
   */
  public String getYValuesDelta( final String sCategory, final String sXValue1, final String sXValue2) {
    final String sYValue1 = getYValue( sCategory, sXValue1, true);
    final String sYValue2 = getYValue( sCategory, sXValue2, true);

    return _dataComputer.computeDifference( sYValue1, sYValue2);
  }

}
