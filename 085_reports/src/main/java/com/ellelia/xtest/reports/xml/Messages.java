/*
 * Holds the localized message strings for this package; the static block calls initMessages to
 * fill the public static String fields when the class is first loaded, and the private constructor
 * stops instances from being made.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Manages localization for this package.
 */
final class Messages extends NLS {

  public static String FILE_NOT_WRITABLE;
  public static String REPORT_LOCATION_NOT_SPECIFIED;
  public static String REPORT_LOCATION_USE_DEFAULT;
  public static String REPORT_LOCATION_NOT_DETERMINE;
  public static String FAILED_TO_GENERATE_REPORT_PATTERN;
  public static String FAILED_TO_GENERATE_REPORT_USING_SERVICE;
  public static String GENERATING_XML_REPORT_FAILED;
  public static String RUNNING_SEPARATE_VM_GENERATION;
  public static String FAILED_TO_CREATE_COMMAND_LINE;
  public static String SEPARATE_VM_GENERATION_FAILED;
  public static String GENERATED_REPORT_ARCHIVE;
  public static String FAILED_TO_GENERATE_REPORT_ARCHIVE;
  static {
    initMessages( Messages.class );
  }

  private Messages() {}

}
