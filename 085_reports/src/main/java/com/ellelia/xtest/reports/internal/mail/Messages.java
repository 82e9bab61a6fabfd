/*
 * Holds the message texts of the mail reporting code as public static strings, filled in through
 * the NLS base class.
 */
package com.ellelia.xtest.reports.internal.mail;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Defines message texts used throughout this package.
 */
public final class Messages extends NLS {

  static {
    // Runs once at class load, before any code can read the message fields below.
    initMessages( Messages.class );
  }

  /**
   * Private so the class is used only through its static fields.
   */
  private Messages() {
    // Prevent instantiation
  }

  //
  // MESSAGE FIELDS
  //

  public static String MAIL_SERVER_NOT_SPECIFIED_MESSAGE;
  public static String MAIL_DOMAIN_NOT_SPECIFIED_MESSAGE;
  public static String MAIL_ADDRESS_NOT_SPECIFIED_MESSAGE;
  public static String MAIL_ADDRESS_INVALID;
  public static String MAIL_SUBJECT_NOT_SPECIFIED_MESSAGE;
  public static String ERROR_SENDING_MAIL_SETTINGS_PROBLEM;
  public static String CURRENT_LOGIN;
  public static String CURRENT_SMTP;
  public static String SENDING_REPORT_EMAILS;
  public static String SENDING_REPORT_TO;
  public static String SENDING_MANAGERS_REPORT_TO;
  public static String CUSTOM_MAIL_MESSAGE;
  public static String SENDING_REPORTS_DISABLED;
  public static String SENDING_REPORTS_DISABLED_NO_LICENSE;
  public static String ERROR_SENDING_MAIL_MISSING_LIBS;
  public static String EXLUDED_DEVELOPER;
  public static String REPORT_SENT;
  public static String FAILED_TO_SEND_EMAIL;
  public static String DTP_ENGINE_REPORT;
}
