/*
 * Holds the localized OIDC dialog texts in public static fields.
 */
package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Provides access to internationalization <code>String</code> objects.
 */
public class Messages extends NLS {

  public static String OIDC_AUTHENTICATION_TITLE;
  public static String AUTHENTICATION_IN_BROWSER_NEEDED;
  public static String UNABLE_TO_CONNECT;
  public static String UNABLE_TO_START_CONNECTING;
  public static String SUCCESSFULLY_CONNECT;

  static {
    // Passes this class to NLS in the static initializer, so the fields above are filled once the
    // class loads and before any code reads them.
    NLS.initMessages(Messages.class);
  }

  /**
   * The required private constructor.
   */
  private Messages() {}

}
