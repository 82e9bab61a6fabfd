/*
 * Holds the localized VSS error and label strings as public static fields, which callers read
 * directly.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.nls.NLS;

/**
 * VSS messages used by SContol bundle.
 */
public final class Messages extends NLS {

  public static String SET_WORKING_DIR_ERROR;
  public static String ADD_LOCAL_FILE_ERROR;
  public static String ADD_LOCAL_DIR_ERROR;
  public static String SET_CURRENT_PROJECT_ERROR;
  public static String WRONG_VSS_PATH;
  public static String CREATE_PROJECT_ERROR;
  public static String CHECKIN_ERROR;
  public static String CHECKOUT_ERROR;
  public static String GET_ERROR;
  public static String DIFF_ERROR;
  public static String WORKING_COPY;
  public static String NEWEST_REPOSITORY_COPY;
  public static String UNABLE_TO_RUN_VSS_COMMAND;
  public static String VSS_CONFIG_FILE_NOT_FOUND;
  public static String VSS_COMMAND_EXEC_FAILED;
  public static String VSS_NOT_INSTALLED_OR_NOT_COMPATIBLE;
  public static String VSS_WORKS_ON_MICROSOFT_WINDOWS_ONLY;
  public static String VSS_ITEM_NOT_FOUND;
  public static String UNABLE_TO_LOCATE_LOCAL_WORKING_DIR;
  public static String VSS_UNSUPPORTED_VERSION;
  public static String VSS_UNSUPPORTED_JVM;

  static {
    // None of the fields is assigned in this class, so their values come only from
    // NLS.initMessages, which runs once when the class is initialized.
    NLS.initMessages( Messages.class );
  }

  /**
   * Private, so the class serves only as a holder of static fields.
   */
  private Messages() { // prevent instantiation
  }

}
