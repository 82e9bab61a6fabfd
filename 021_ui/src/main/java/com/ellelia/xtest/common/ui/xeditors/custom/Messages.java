/*
 * Holds the localized labels and messages used by the custom editors as public static fields. The
 * static initializer fills them through NLS.initMessages before any of them is read, and the
 * private constructor keeps the class from being instantiated.
 */
package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Utility class for internationalizing custom editors.
 * 
 * 
 */
public final class Messages extends NLS {

  public static String NO_USER_ERROR_MESSAGE;

  public static String DEFAULT_USER_LABEL;

  public static String INVALID_PATH_ERROR_MESSAGE;

  public static String BROWSE_BUTTON_LABEL;

  public static String FILE_DIALOG_TITLE;

  public static String FILE_DIALOG_MESSAGE;

  public static String UP_BUTTON_LABEL;

  public static String DOWN_BUTTON_LABEL;

  public static String ADD_BUTTON_LABEL;

  public static String REMOVE_BUTTON_LABEL;

  public static String NEW_BUTTON_LABEL;

  public static String EDIT_BUTTON_LABEL;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
