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
}
