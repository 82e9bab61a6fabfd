/*
 * Holds localized statistics and coverage labels as static String fields. NLS.initMessages fills
 * them when the class loads. The class cannot be instantiated.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.nls.NLS;

@SuppressWarnings({
  "PMD.ClassNamingConventions",
  "PMD.MethodNamingConventions"
})
public final class Messages extends NLS {

  /* Statistics */
  public static String MEMORY_STAT_AXIS_TITLE;
  public static String TIME_STATS_AXIS_TITLE;
  public static String TOTAL_ANALYSIS_TIME_TITLE;

  public static String TOTAL_COVERAGE_LABEL;
  public static String NO_COVERABLE_ELEMENTS_NAME_PREFIX;
  public static String COVERABLE_LINES;

  /* Initialization block */
  static {
    NLS.initMessages(Messages.class);
  }

  /** Private constructor, all members are static. */
  private Messages() {
    super();
  }
}
