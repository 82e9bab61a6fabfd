/*
 * Declares the progress-task and clipboard label strings for this package; the fields start null
 * and get their values only through the initMessages call in the static block, which runs once
 * when the class is first used.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String LOADING_PROGRESS_LABEL;
  public static String REMOVING_PROGRESS_LABEL;
  public static String SAVING_PROGRESS_LABEL;
  public static String CLIPBOARD_SUPP_FILENAME_LABEL;
  public static String CLIPBOARD_SUPP_SEVERITY_LABEL;
  public static String CLIPBOARD_SUPP_RULE_ID_LABEL;
  public static String CLIPBOARD_SUPP_MESSAGE_LABEL;
  public static String CLIPBOARD_SUPP_REASON_LABEL;
  public static String CLIPBOARD_SUPP_USER_LABEL;
  public static String CLIPBOARD_SUPP_DATE_LABEL;
  public static String CLIPBOARD_SUPP_DATE_PATTERN;

  static {
    initMessages( Messages.class );
  }
  
  private Messages() {}
}
