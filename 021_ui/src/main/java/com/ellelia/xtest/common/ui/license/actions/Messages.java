/*
 * Holds the label and message texts used by the license activation action, set up by the static
 * block when the class loads.
 */
package com.ellelia.xtest.common.ui.license.actions;

import com.ellelia.xtest.common.nls.NLS;

// package access
final class Messages extends NLS {

  public static String DEACTIVATE_LICENSE;
  public static String ACTIVATING_LICENSE;
  public static String DEACTIVATING_LICENSE;
  public static String CANNOT_DEACTIVATE_MSG;

  static {
    initMessages( Messages.class );
  }

  private Messages() {}
}
