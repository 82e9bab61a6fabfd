/*
 * Declares localized publishing messages as public static string fields, which the static
 * initializer hands to NLS.initMessages when the class loads. The fields cover reports and sources
 * sent to DTP: missing services or server, disabled sending, success and failure with reasons,
 * timeouts, settings problems and licensing.
 */
package com.ellelia.xtest.reports.publish;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages loaded via {@link com.ellelia.xtest.common.nls.NLS}.
 */
public final class Messages extends NLS {
  public static String EXISTING_SOURCES_SERVICE_NOT_PRESENT;
  public static String PUBLISHING_REPORT_FAIL_NO_SERVICE;
  public static String PUBLISHING_SOURCES_FAIL_NO_SERVICE;
  
  public static String SENDING_TO_DTP_DISABLED;
  public static String SENDING_TO_DTP_DISABLED_IN_IDE;
  
  public static String PUBLISHING_TO_DTP;
  public static String PUBLISHING_REPORT_SUCCESS_REASON;
  public static String PUBLISHING_REPORT_SUCCESS;
  public static String PUBLISHING_REPORT_FAILED;
  public static String PUBLISHING_REPORT_FAILED_REASON;
  public static String TIMEOUT_WAS_EXCEEDED;
  
  public static String SCONTROL_SETTINGS_PROBLEM;
  public static String PUBLISH_REPORT_SPECIFIED_BUT_NO_DTP_SERVER;
  public static String PUBLISH_SOURCES_SPECIFIED_BUT_NO_DTP_SERVER;
  public static String DTP_PUBLISH_NO_LICENCE;


  static {
    NLS.initMessages(Messages.class);
  }

  /**
   * The private constructor keeps the class from being instantiated, so it is used only through
   * its static fields.
   */
  private Messages() {}
}
