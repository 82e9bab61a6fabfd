/*
 * Holds the localized texts of the license preference UI as public static String fields. The
 * static initializer passes the class to NLS.initMessages when it is first loaded, and the fields
 * are left unassigned in this class. Callers read the fields directly, as with
 * Messages.ADVANCED_TEST_DIALOG_TITLE. The class is package-private, so only this package uses
 * these texts.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String START_DEACTIVATED_LABEL;

  /**
   * LicenseTypeContainer shows this as a plain label when the license cannot be disabled, and
   * shows the ENABLE_LICENSE_LABEL checkbox otherwise.
   */
  public static String USE_LICENSE_LABEL;
  public static String ENABLE_LICENSE_LABEL;
  /**
   * These two label the radio items whose values are "false" and "true" for the
   * license.use_network setting.
   */
  public static String LOCAL_RADIO_LABEL;
  public static String NETWORK_RADIO_LABEL;

  public static String BORROW_NETWORK_LICENSE_LABEL;
  public static String BORROW_DAYS_LABEL;
  public static String BORROW_HOURS_LABEL;
  public static String INCORRECT_BORROW_HOURS_MESSAGE;
  public static String INCORRECT_BORROW_DAYS_MESSAGE;

  public static String NETWORK_EDITION_LABEL;
  public static String NETWORK_ADVANCED_LABEL;
  public static String NETWORK_CONFIGURE_LABEL;

  public static String NETWORK_LICENSE_SETTINGS;
  public static String MACHINE_ID;
  public static String EXPIRATION_DATE_LABEL;
  public static String PASSWORD_LABEL;
  public static String LICENSE_LOAD_LABEL;
  public static String LICENSE_FROM_FILE_LABEL;
  public static String LICENSE_STATUS_LABEL;
  public static String LICENSE_DETAILS_HEADING_FORMAT;
  public static String LICENSE_STATE_NOT_CHECKED_LABEL;
  public static String FEATURES_LABEL;

  public static String LICENSE_PROGRESS_LABEL;
  public static String BROWSE_FOR_LICENSE_FILE;

  public static String WRONG_LICENSE_FILE_TITLE;
  public static String WRONG_LICENSE_FILE_MESSAGE;
  public static String LICENSE_FILE_DOES_NOT_EXIST_MESSAGE;

  public static String CHANGING_LICENSE_SERVER_SETTINGS_FAILED_TITLE;
  public static String CANNOT_CHANGE_SETTING_DURING_BORROWING_MESSAGE;

  public static String ZERO_BORROW_DAYS_AND_HOURS_MESSAGE;
  public static String INCORRECT_BORROW_TIME_MESSAGE;

  public static String ADMIN_PRIVILEGES_REQUIRED;

  public static String LICENSE_SERVER_ADDRESS_INFO_DTP_SETTINGS;
  public static String LICENSE_SERVER_ADDRESS_INFO_ALTERNATIVE_LICENSE_SERVER;

  public static String ACTIVATION_CODE_HEADER_TITLE;
  public static String ACTIVATION_CODE_TITLE;
  public static String ACTIVATION_CODE_USER_INFO_TITLE;
  public static String ACTIVATION_CODE;
  public static String ACTIVATION_CODE_REDEEM;
  public static String ACTIVATION_CODE_OK;
  public static String ACTIVATION_CODE_UNEXPECTED_ERROR;
  public static String ACTIVATION_CODE_INVALID_PRODUCT;
  public static String ACTIVATION_CODE_DIALOG_TITLE;
  public static String ACTIVATION_CODE_DIALOG_DISABLED_REASON;
  public static String ACTIVATION_CODE_IN_PROGRESS;

  public static String USER_INFO_TITLE;
  public static String EMAIL_ADDRESS;
  /**
   * MailValidator returns this for both non-string input and text that fails its address pattern.
   */
  public static String EMAIL_ADDRESS_INVALID_ERROR;
  public static String LicenseModuleUI_LoadingModuleState;

  public static String ADVANCED_SETTINGS_TITLE;
  public static String ADVANCED_USE_DTP;
  public static String ADVANCED_USE_OTHER;
  public static String ADVANCED_USE_AUTHENTICATION;
  public static String ADVANCED_DEFAULT;
  public static String ADVANCED_HOST;
  public static String ADVANCED_HOST_VALIDATION_MSG;
  public static String ADVANCED_PORT;
  public static String ADVANCED_PORT_VALIDATION_MSG;
  public static String ADVANCED_USER;
  public static String ADVANCED_USER_VALIDATION_MSG;
  public static String ADVANCED_PASSWORD;
  public static String ADVANCED_PASSWORD_VALIDATION_MSG;

  public static String ADVANCED_TEST_BUTTON;
  /**
   * The title and message of the ConnectionCheckerDialog opened by LicenseServerTester.doTest.
   */
  public static String ADVANCED_TEST_DIALOG_TITLE;
  public static String ADVANCED_TEST_DIALOG_MESSAGE;
  /**
   * This text is used when the server version cannot be parsed as an integer, and as the fallback
   * when a test recorded no result message.
   */
  public static String ADVANCED_TEST_CONNECTION_FAILED;
  public static String ADVANCED_TEST_CONNECTION_OK;
  /**
   * This and INVALID_PORT are the reasons checkSettings stores when the host is empty or the port
   * is outside 1..65535.
   */
  public static String ADVANCED_TEST_CONNECTION_EMPTY_HOST;
  public static String ADVANCED_TEST_CONNECTION_INVALID_PORT;
  /**
   * Shown as the task name only when the progress runnable is not in silent mode.
   */
  public static String ADVANCED_TEST_CONNECTION_TESTING;
  /**
   * This text is formatted through NLS.getFormatted with one argument, the version number the
   * server reported.
   */
  public static String ADVANCED_TEST_CONNECTION_NOT_SUPPORTED_VERSION;
  public static String ADVANCED_TEST_CONNECTION_FAILED_TO_GET_VERSION;

  /* Static block to ensure resources are loaded at class load time. */
  static {
    NLS.initMessages( Messages.class );
  }

  /** Do not construct since this class is a bundle of static fields. */
  private Messages() {
    super();
  }
}
