/*
 * Holds the localized strings of the source control UI as public static String fields. None of
 * them is assigned in this class, so their values come from the initMessages call in the static
 * initializer; the private constructor leaves the class with no instances, and callers read the
 * fields directly.
 */
package com.ellelia.xtest.scontrol.ui;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized messages of the source control UI.
 */
public final class Messages extends NLS {

  static {
    // Class initialization runs this before any field is first read, so callers never see the
    // fields before this call has run.
    initMessages(Messages.class);
  }

  private Messages() {
    // not used
  }

  public static String CONTAINER_TITLE;

  public static String NOT_CONFIGURABLE_MESSAGE;

  public static String EDIT_LABEL;
  public static String CREATE_LABEL;

  public static String TEST_CONNECTION_BUTTON;
  public static String TEST_CONNECTION_TITLE;
  public static String TEST_CONNECTION_FAILED_FORMAT;
  public static String TEST_CONNECTION_OK;

  public static String MISSING_DATA_FORMAT;

  public static String CONNECTION_TYPE_LABEL;
  public static String SERVER_LABEL;
  public static String PORT_LABEL;
  public static String USE_DEFAULT_PORT;
  public static String USER_LABEL;
  public static String PASSWORD_LABEL;
  public static String REPOSITORY_PATH_LABEL;
  public static String URL_LABEL;
  public static String SYSTEM_LABEL;
  public static String BROWSE_LABEL;
  public static String PATHS_LOOKUP_LABEL;

  public static String WORKING_FOLDER_LABEL;

  public static String DIRECTORY_PATH_MISSING;

  public static String TEST_CONNECTION_IO_EXCEPTION;

  public static String MALFORMED_URL_INFO_ERROR;

////////////////////////////////// EXTENDED ///////////////////////////////////

  public static String SOURCE_CONTROL_TYPE;

  /**
   * Fields below the EXTENDED divider are loaded by the same initMessages call as those above it.
   */
  public static String SOURCE_CONTROL_DISABLED;

  public static String P4_CLIENT_LABEL;
  public static String CANNOT_LOAD_P4CLIENTS;

  public static String AUTHORSHIP_LABEL;
  
  public static String REMOTE_SETTINGS;

  public static String WORKSPACE_READ_FAIL;
  public static String VSS_INIFILE_NOT_FOUND;
  
}
