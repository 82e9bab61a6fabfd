/*
 * Holds the localized texts used by the suppression dialogs and validator as public static fields.
 * The static block passes this class to initMessages when the class is first initialized, so it
 * runs before any code reads a field.
 */
package com.ellelia.xtest.common.ui.suppressions;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    // Runs once per class load; fields read before this step would still hold their default null.
    initMessages(Messages.class);
  }

  public static String PLEASE_SPECIFY_VALID_PATH;

  public static String INVALID_PATHS_HEADER_MESSAGE;

  public static String INVALID_PATHS_HEADER_MESSAGE_SINGLE;

  public static String DO_NOT_SHOW_AGAIN;

  public static String PATTERN_INPUT;

  public static String INVALID_VARIABLE;

  public static String VARIABLE_NOT_USED;

  public static String SEE_DOCUMENTATION;

  public static String SUPPRESSION_STARTUP_MAIN_MESSAGE_1;

  public static String SUPPRESSION_STARTUP_MAIN_MESSAGE_2;

  public static String CONSOLE_INTRO;

  public static String CONSOLE_CANNOT_CONVERT;

  public static String CONSOLE_BACKUP_FILE;

  public static String CONVERT;

  public static String SEE_CONSOLE1;

  public static String SEE_CONSOLE2;

  public static String CONVERTING_OLD_STYLE;

  public static String PARASOFT_SUPPRESSIONS;

}
