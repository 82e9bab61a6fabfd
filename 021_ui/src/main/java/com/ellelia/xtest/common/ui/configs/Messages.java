package com.ellelia.xtest.common.ui.configs;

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

  public static String ConfigTreeLabelProvider_Deprecated;
  public static String ConfigTreeLabelProvider_Disabled;
  public static String ConfigTreeLabelProvider_Loading;
  public static String ConfigTreeLabelProvider_NoEngineEnabled;
  public static String ConfigTreeLabelProvider_NotAvailable;
  public static String ConfigTreeLabelProvider_NotSupportedEngineEnabled;
}
