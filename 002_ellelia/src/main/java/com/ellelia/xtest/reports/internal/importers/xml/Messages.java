package com.ellelia.xtest.reports.internal.importers.xml;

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

  public static String FAILED_TO_PARSE_REPORT;
  public static String IMPORTING_FROM_FILE;
  public static String IO_ERROR;
}
