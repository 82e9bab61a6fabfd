package com.ellelia.xtest.reports.internal.importers.dtp;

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

  public static String DTP_FAILED_SERVICE_NOT_AVAILABLE;
  public static String FAILED_TO_IMPORT_FINDINGS;
  public static String IMPORTING_FROM_DTP;
  public static String MISSING_REQUIRED_FILTER_PARAMETER;
  public static String TEST_CASE_VIOLATION_MESSAGE;
}
