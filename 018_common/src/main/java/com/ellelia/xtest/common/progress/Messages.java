/*
 * Holds localized strings for the progress package; the static block fills each public field
 * through initMessages on this class, so the fields are only set once the class is loaded.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  //java.text.MessageFormat
  public static String NUMBER_FORMAT_PATTERN;
  public static String TOTAL_TIME;
  public static String ETA_LABEL;

  public static String ANALYZERS_DETAIL;
  public static String POST_PROCESSORS_DETAIL;
  public static String MAIN_DETAIL;
  public static String REPORTER_IN_PROGRESS_NO_INPUTS;
  public static String TASK_TIME;

  /**
   * TOTAL is the task name the main testables manager puts into its ETA label.
   */
  public static String TOTAL;
  public static String SCOPE;
  public static String SCOPE_REJECTED;
  public static String SCOPE_ACCEPTED;
  public static String ANALYSIS;
  public static String REPORTING;
  public static String RESULTS;
  public static String VIOLATIONS_FOUND;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
