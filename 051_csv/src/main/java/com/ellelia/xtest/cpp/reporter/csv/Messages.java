/*
 * Holds the message strings that CSVReporter formats for console output; the static block passes
 * the class to NLS.initMessages when it first loads.
 */
package com.ellelia.xtest.cpp.reporter.csv;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Messages
 */
public class Messages extends NLS {
  static {
    NLS.initMessages( Messages.class );
  }

  public static String CSVReporter_REDIRECTING_CSV_REPORT_TO;
  public static String CSVReporter_ERROR_OCCURED_NO_REPORT_GENERATED;
  public static String CSVReporter_CSV_REPORT_AVAILABLE_IN;

  private Messages() {
  }
}
