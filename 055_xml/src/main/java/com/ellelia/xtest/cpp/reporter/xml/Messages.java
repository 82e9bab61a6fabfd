/*
 * Message keys for the two XML reporters, passed to getFormatted with the report file or the
 * caught exception as argument.
 */
package com.ellelia.xtest.cpp.reporter.xml;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Message bundle for <code>*.reporter.xml</code> package.
 */
public class Messages extends NLS {
  static {
    // The class is handed to NLS.initMessages once, at class load, before any of these fields is
    // read.
    NLS.initMessages(Messages.class);
  }

  public static String QualityTasksReporter_REDIRECTING_REPORT_TO;
  public static String QualityTasksReporter_ERROR_OCCURED;
  public static String QualityTasksReporter_REPORT_AVAILABLE_IN;
  public static String SimpleXmlReporter_REDIRECTING_REPORT_TO;
  public static String SimpleXmlReporter_ERROR_OCCURED;
  public static String SimpleXmlReporter_REPORT_AVAILABLE_IN;

  // Suppress default constructor to ensure noninstantiability.
  private Messages() {
  }
}
