/*
 * Holds the Serena integration's user-visible texts as public static strings that callers read
 * directly, such as dialog and column titles, labels and error messages; the class is passed to
 * NLS.initMessages when it is first initialized.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Source control messages.
 */
final class Messages extends NLS {
  public static String PLATFORM_NOT_SUPPORTED;
  public static String CLIENT_NOT_FOUND;
  public static String CLIENT_INSTALL_DIR;
  public static String DIRECTORY_LABEL;
  public static String WORKSET_DIRECTORY_LABEL;
  public static String EMPTY_LOCATION_MSG;
  public static String WORKSET_SELECTOR_LABEL;
  public static String WORKSET_LABEL;
  public static String PRODUCT_LABEL;
  public static String MAPPING_DIALOG_TITLE;
  public static String LOCATION_LABEL;
  public static String ERROR_TITLE;
  public static String WARNING_TITLE;
  public static String PATH_COLUMN_TITLE;
  public static String WORKSET_COLUMN_TITLE;
  public static String LOCATION_COLUMN_TITLE;
  public static String REMOVE_LABEL;
  public static String NEW_LABEL;
  public static String WORKSET_MAPPINGS_TITLE;
  public static String PROPERTIES_TITLE;
  public static String UNABLE_TO_CONNECT_TO_SERENA;

  static {
    NLS.initMessages( Messages.class );
  }

  /**
   * Private constructor: the class only holds static message fields and is never instantiated.
   */
  private Messages() {}

}
