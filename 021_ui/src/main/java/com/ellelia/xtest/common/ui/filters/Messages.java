/*
 * Static String fields for dialog and filter texts, set up by passing this class to initMessages
 * in a static block that runs once at class load.
 */
package com.ellelia.xtest.common.ui.filters;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String FILTER_DIALOG_TITLE;
  public static String FILTER_ENABLED;
  public static String RESOURCES_LIMIT;
  public static String INCORRECT_RESOURCES_LIMIT_MESSAGE;
  public static String PROPERTIES_FILTERS_GROUP_LABEL;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
