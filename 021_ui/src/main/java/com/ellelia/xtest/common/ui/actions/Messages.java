package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized texts of this package, filled into the static fields by name when the class loads.
 */
public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String ACTION_FAILED_MESSAGE;
  public static String ACTION_FAILED_TITLE;
  public static String CHECKING_LICENSE;
  public static String COLLAPSE_CHILDREN_ACTION_LABEL;
  public static String DOCUMENTATION_PAGE_URL;
  public static String EXPAND_ALL_ACTION_LABEL;
  public static String EXPAND_CHILDREN_ACTION_LABEL;
  public static String FORUMS_URL;
  public static String NO_FILE_MESSAGE;
  public static String NO_FILE_TITLE;
  public static String ONLINE_HELP_LABEL;
  public static String PARASOFT_PRIVACY_LINK;
  public static String PARASOFT_PRIVACY_URL;
  public static String RunTestConfigAction_RunTestConfiguration;
  public static String RunTestConfigAction_SettingsText;
  public static String SUPPORT_FORUMS_LABEL;
  public static String SUPPORT_LIVE_TECH_LABEL;
  public static String SUPPORT_WEBSITE_LABEL;
  public static String TECHNICAL_SUPPORT_PAGE_URL;
  public static String TITLE_CHECKING_LICENSE;
  public static String LICENSE_NOT_ACTIVE_MESSAGE;
}
