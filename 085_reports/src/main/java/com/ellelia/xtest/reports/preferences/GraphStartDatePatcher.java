/*
 * Maps a graph start-date setting from local settings into the preference store. The local
 * settings may hold either an explicit start date or a period that is turned into one.
 * createPatchValue prefers the start-date key when both are present; otherwise it derives a date
 * from the period key. Both keys are recognized in local settings, but only the start-date key is
 * recognized in the store, and no reverse patch is ever produced.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.reports.internal.history.ReportsHistoryUtil;

import java.util.Calendar;
import java.util.Properties;

public class GraphStartDatePatcher implements IKeyPatcher {
  private final String _sStartDateKey;
  private final String _sPeriodKey;

  public GraphStartDatePatcher( String sStartDateKey, String sPeriodKey ) {
    _sStartDateKey = sStartDateKey;
    _sPeriodKey = sPeriodKey;
  }

  @Override
  public Properties createPatchValue( Properties properties ) {
    Properties result = null;
    if( properties.containsKey(_sStartDateKey) ) {
      result = new Properties();
      result.setProperty(_sStartDateKey, properties.getProperty(_sStartDateKey));
    }
    else if( properties.containsKey(_sPeriodKey) ) {
      result = new Properties();
      result.setProperty(_sStartDateKey, convertToStartDate(properties.getProperty(_sPeriodKey)));
    }
    return result;
  }

  @Override
  public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey ) {
    if( _sStartDateKey.equals(sLocalsettingsKey) ) {
      return true;
    }
    if( _sPeriodKey.equals(sLocalsettingsKey) ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isStoreKeyRecognized( String sStoreKey ) {
    if( _sStartDateKey.equals(sStoreKey) ) {
      return true;
    }
    return false;
  }

  @Override
  public Properties reversePatchValue( IParasoftPreferenceStore store ) {
    return null;
  }

  /**
   * Subtracts days, then months, then years from the current date and formats it as MM/dd/yy.
   * Example: a period of "10d 1m" on March 15 gives March 5, then February 5, formatted as
   * 02/05/yy. An unparsable period leaves every part at zero, which yields today's date.
   */
  private static String convertToStartDate( String sPeriod ) {
    GraphPeriod graphPeriod = GraphPeriod.parse(sPeriod);
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, -graphPeriod.getDays());
    calendar.add(Calendar.MONTH, -graphPeriod.getMonths());
    calendar.add(Calendar.YEAR, -graphPeriod.getYears());
    return ReportsHistoryUtil.formatTime(calendar.getTime(), "MM/dd/yy"); //$NON-NLS-1$
  }

}
