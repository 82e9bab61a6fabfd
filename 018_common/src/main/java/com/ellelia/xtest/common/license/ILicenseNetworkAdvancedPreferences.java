package com.ellelia.xtest.common.license;

import com.ellelia.xtest.common.preferences.IPreferences;

/**
 * Preferences of the network license taken from a specified license server instead of the report server.
 */
public interface ILicenseNetworkAdvancedPreferences extends IPreferences {

  String PREFERENCES_ID = "license.network.advanced.preferences.id";

  /**
   * Where the network license comes from.
   */
  enum LicenseNetworkAdvancedType {
    /** the license server of the main report server */
    DTP,
    /** a standalone license server */
    LICENSE_SERVER_STANDALONE,
    /** the license server of another report server (with authorization) */
    ANOTHER_DTP
  }

  LicenseNetworkAdvancedType getType();

  /**
   * @return <code>true</code> if a specified license server is used
   */
  boolean isAdvancedEnabled();

  /**
   * User and password matter when this is on, as for ANOTHER_DTP.
   */
  boolean isAuthorizationEnabled();

  /**
   * @return URL of the specified license server, or <code>null</code> if advanced settings are disabled
   */
  String getLicenseUrl();

  String getUser();

  String getPassword();

  /**
   * @return the lowest license server version that supports multiple license checks
   */
  int getMultiCheckingMinimumVersion();
}
