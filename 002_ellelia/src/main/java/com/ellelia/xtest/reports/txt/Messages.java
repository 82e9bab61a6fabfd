/*
 * Holds the console strings used by the coverage writer in this package as static fields.
 */
package com.ellelia.xtest.reports.txt;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages for this package.
 */
final class Messages extends NLS {

  public static String COVERAGE_SUMMARY_HEADER;
  public static String COVERAGE_REPORT_HEADER;

  public static String LINE_COVERAGE_LABEL;
  public static String COVERED_LINES;

  public static String MISSING_COVERAGE_TREE;

  static {
    // The fields are filled when the class is initialized.
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
