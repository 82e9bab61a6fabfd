package com.ellelia.xtest.reports.xml.launcher;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Defines message texts used throughout this package.
 */
public final class Messages extends NLS {

  static {
    initMessages( Messages.class );
  }

  private Messages() {
    // Prevent instantiation
  }

  //
  // MESSAGE FIELDS
  //

  public static String NOT_EXISTING_LAUNCH_FILE;
  public static String RESULTS_TASK_LABEL;
  public static String SEPARATE_VM_EXECUTION_FAILED;
  public static String SEPARATE_VM_LAUNCH_SUCCEEDED;
  public static String SEPARATE_VM_STARTUP_FAILED;
  public static String XSLT_STARTED_MESSAGE;
}
