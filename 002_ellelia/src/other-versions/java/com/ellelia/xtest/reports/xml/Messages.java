/*
 * Holds message texts as public static String fields that are not given values in their
 * declarations, and passes its own class to the inherited initMessages when the class is first
 * initialized.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  /**
   * Private, so no instances are created outside this class; it is used only through its static
   * fields.
   */
  private Messages() {}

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

  public static String NO_CUSTOM_PARAM_KEY;
  public static String INVALID_CUSTOM_PARAM_KEY;
  public static String DUPLICATED_CUSTOM_PARAM_KEY;
  public static String RESTRICTED_CUSTOM_PARAM_KEY;
  public static String NO_CUSTOM_PARAM_VALUE;

  static {
    // Java runs this block once, on the first read of any of these fields from outside, so the
    // call always comes before that read returns.
    initMessages( Messages.class );
  }
}
