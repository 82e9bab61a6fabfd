package com.ellelia.xtest.selenic.license;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalizes strings from SelenicLicenseDefinitionProvider.
 */
public class Messages extends NLS {

  static {
    NLS.initMessages(Messages.class);
  }

  /**
   * Edition display names, read once when SelenicLicenseDefinitionProvider builds its edition
   * table.
   */
  public static String DESKTOP_EDITION;
  public static String AUTOMATION_EDITION;

  private Messages() {
    // do not instantiate
  }

}
