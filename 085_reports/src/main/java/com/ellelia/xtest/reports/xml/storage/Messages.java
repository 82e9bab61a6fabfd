/*
 * Holds localized chart titles and coverage labels. The fields are never assigned here; the static
 * initializer passes the class to NLS.initMessages when it loads.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS
{
  public static String MEMORY_STAT_AXIS_TITLE;
  public static String TIME_STATS_AXIS_TITLE;
  public static String TOTAL_ANALYSIS_TIME_TITLE;
  public static String TOTAL_COVERAGE_LABEL;
  public static String NO_COVERABLE_ELEMENTS_NAME_PREFIX;

  static {
    // initializing messages
    NLS.initMessages( Messages.class );
  }
  
  private Messages(){
    // disable instantiation
  }
}
