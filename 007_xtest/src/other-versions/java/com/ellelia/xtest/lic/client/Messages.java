/*
 * Holds the license library's localized texts as public static String fields. The fields get no
 * value in this class itself; the static block passes the class to NLS.initMessages when the class
 * is first loaded, so any value they hold comes from that call. Callers read the fields directly.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages class for license library
 */
public final class Messages extends NLS {

  /**
   * Labels for license status display, covering local and network licenses, expiration, password,
   * host and enabled features.
   */
  public static String NO_LICENSE;
  public static String LICENSE_NOT_ACTIVE;
  public static String ACTIVATE_LICENSE;
  public static String SHOW_LICENSE_PREFERENCES;
  public static String LICENSE_PROGRESS_LABEL;
  public static String LOCAL_LICENSE_LABEL;
  public static String EXPIRATION_DATE_LABEL;
  public static String PASSWORD_LABEL;
  public static String NETWORK_LICENSE_LABEL;
  public static String HOST_LABEL;
  public static String FMT_STATUS;
  public static String VALID;
  public static String NOT_VALID;
  public static String ENABLED_FEATURES;
  public static String CHECKING_LICENSE;
  public static String CUSTOM_EDITION_NAME;

  // licenses statuses messages
  public static String LICENSE_OK_MSG;
  /**
   * Texts for individual license validation outcomes; LICENSE_STATUS_NOT_RECOGNIZED covers a
   * status outside this set.
   */
  public static String WRONG_MACHINE_MSG;
  public static String EXPIRED_MSG;
  public static String PASSWORD_INCORRECT_MSG;
  public static String WRONG_PRODUCT_VERSION_MSG;
  public static String NO_FEATURE_MSG;
  public static String NO_FEATURE_OVERALL_MSG;
  public static String CLOCK_SET_BACK_MSG;
  public static String NO_MORE_TOKENS_MSG;
  public static String VALID_ON_SERVER_ONLY_MSG;
  public static String NO_LICENSE_MSG;
  public static String NO_LICENSE_SERVER_MSG;
  public static String HOST_UNREACHABLE_MSG;
  public static String CANT_DECODE_MSG;
  public static String AUTHENTICATION_FAILED_MSG;
  public static String REQUEST_DENIED_MSG;
  public static String REQUEST_TIMEOUT_MSG;
  public static String NOT_SERVER_VALID_MSG;
  public static String USER_LOCK_TAKEN_MSG;
  public static String LICENSE_NOT_ACTIVE_MSG;
  public static String NOT_SUPPORTED_MSG;
  public static String NOT_YET_VALID_MSG;
  public static String LICENSE_STATUS_NOT_RECOGNIZED;


  // others
  public static String STARTING_INACTIVE_FROM_PREFS;
  /**
   * Startup messages for a license found inactive, either in preferences or on the server.
   */
  public static String STARTING_INACTIVE_FROM_SERVER;

  /**
   * Progress and result messages for the license activation sequence.
   */
  public static String STARTING_ACTIVATION;
  public static String ACTIVATION_FINISHED;
  public static String ACTIVATION_FAILED;

  public static String MACHINE_ID;
  public static String NO_ADMIN_PRIVILEGES;

  /**
   * Initialization messages for the local and network license paths, including a network setup
   * with no server.
   */
  public static String INITIALIZING_LOCAL;
  public static String INITIALIZING_NETWORK;
  public static String INITIALIZING_NETWORK_NO_SERVER;
  public static String INITIALIZING_NETWORK_LEGACY_DTP_TYPE;
  public static String PROBLEM_INITIALIZING_LICENSE;
  public static String PROBLEM_INITIALIZING_NOT_READY;
  /**
   * Messages shown while waiting for license tokens and when that wait times out.
   */
  public static String WaitForTokens_Waiting;
  public static String WaitForTokens_StillWaiting;
  public static String WaitForTokens_TimeoutReached;

  public static String CHECKING_LICENSE_FEATURES;
  public static String FEATURE_STATUS;
  public static String MAIN_FEATURE_STATUS;

  /**
   * Labels for standalone license preferences, plus the message for a bad license server URL.
   */
  public static String LICENSE_STANDALONE_PREFERENCES_NAME;
  public static String USE_LICENSE_LABEL;
  public static String BAD_LICENSE_SERVER_URL;
  public static String BC_FIPS_CONFIG_APPLIED;

  static {
    // Runs once, on first use of the class, before any field can be read through it.
    NLS.initMessages(Messages.class);
  }

  /**
   * Only the static fields are meant for use, so no instance is ever created.
   */
  private Messages() { /* prevents instantiation of this class */ }

}
