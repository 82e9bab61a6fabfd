/*
 * Holds localized message texts as public static String fields.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Utility class which provides messages in different languages.
 */
final class Messages extends NLS {

  public static String LOADING_COVERAGE_TASK_MSG;
  public static String STORING_COVERAGE_TASK_MSG;

  public static String WRONG_XML_MESSAGE;
  public static String IMPORTING_COVERAGE_DATA;
  
  public static String FAILED_TO_PARSE_REPORT;
  public static String REPORT_IMPORT_CANCELED;
  public static String IO_ERROR;

  public static String IMPORTING_FOR_MODIFIED_LOCATION_MSG;

  public static String IMPORTING_FOR_MODIFIED_LOCATIONS_MSG;


 // Initializes messages
  static {
    NLS.initMessages( Messages.class );
  }

 // Prevents instantiation
  private Messages() {
  }
}
