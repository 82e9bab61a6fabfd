package com.ellelia.xtest.lic.client;

/**
 * Utility methods for the xtest license client
 */
public final class LicenseVersion {

  public static final String PARASOFT_USE_LICENSE_V2 = "parasoft.use.license.v2";

  private LicenseVersion() {
    // prevent
  }

  /**
   * @return true if the system property enabling license v2 is set to true
   */
  public static boolean isLicenseV2() {
    // Reads a JVM system property; anything other than "true" (ignoring case), or absent, gives
    // false.
    return Boolean.getBoolean(PARASOFT_USE_LICENSE_V2);
  }

}
