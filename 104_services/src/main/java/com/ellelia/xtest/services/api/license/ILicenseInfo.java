package com.ellelia.xtest.services.api.license;

/**
 * Represents a single license entry.
 */
public interface ILicenseInfo {

  String getPassword();

  /**
   * Local or one of the network types; see LicenseType.isNetwork.
   */
  LicenseType getLicenseType();

  boolean isTrial();
}
