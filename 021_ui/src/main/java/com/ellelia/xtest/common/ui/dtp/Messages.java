package com.ellelia.xtest.common.ui.dtp;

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

  public static String ALT_LICENSE_SERVER_LICENSE_LABEL;
  public static String CONFIGURE_LABEL;
  public static String CONNECTING_LABEL;
  public static String LICENSE_LABEL;
  public static String LOCAL_LICENSE_LABEL;
  public static String NETWORK_LICENSE_LABEL;
  public static String NOT_ACTIVE_LABEL;
  public static String NOT_AVAILABLE_LABEL;
  public static String CONNECTION_TEST_TITLE;
  public static String CONNECTION_TEST_MESSAGE;
  public static String CONNECTION_OK;
  public static String CONNECTION_FAILED;
  public static String NO_SERVICES;
  public static String SETTINGS_GROUP;
  public static String SERVER_LABEL;
  public static String PORT_LABEL;
  public static String CONTEXT_PATH_LABEL;
  public static String USER_LABEL;
  public static String PASSWORD_LABEL;
  public static String PROJECT_LABEL;
  public static String TEST_CONNECTION_BUTTON;
}
