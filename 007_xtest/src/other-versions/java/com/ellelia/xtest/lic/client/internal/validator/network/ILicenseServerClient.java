package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.LicenseResult;

/**
 * Client interface for getting License from License Server.
 */
public interface ILicenseServerClient {

  /**
   * Returns the version reported by the license server, or null when it cannot be reached. When
   * verifyConnectionMode is true, a failure is treated as an expected probe result rather than an
   * error.
   */
  String getServerVersion( boolean verifyConnectionMode );

  /**
   * @return a name of license company returned by license server
   */
  String getCompanyName();

  /**
   * Tells whether the server asks clients to start in a deactivated state.
   */
  boolean getStartDeactivated();

  /**
   * Requests a single license from the network server.
   * @param sFeatureName - 'main' feature name.
   * @return the license response from the server.
   */
  LicenseResult getLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId );

  /**
   * Requests license for a main feature and addons features from a license server. If user has no license to main feature
   * then server response will contain statuses only for main feature.
   * @param mainFeatureName - name of main feature
   * @param addOnNames - names of all add-ons
   * @return the license response from the server
   */
  LicenseResult getLicense( int machineId, String mainFeatureName, String[] addOnNames,
    int majorVersion, int minorVersion, String sClientId );

  /**
   * Borrows a feature from a license server.
   * @param sFeatureName - a name of Parasoft feature.
   * @param majorVersion - a major version of feature
   * @param minorVersion - a minor version of feature
   * @param sClientId - a client ID
   * @param durationInMinutes - the borrowing duration in minutes
   * @return the license response from the server
   */
  LicenseResult borrowLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion,
    String sClientId, long durationInMinutes );

  /**
   * Releases a single license on the server.
   * @param sFeatureName - a name of Parasoft feature.
   * @param majorVersion - a major version of feature
   * @param minorVersion - a minor version of feature
   * @param sClientId - a client ID
   * @return status of operation
   */
  LicenseStatus releaseLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId );

  /**
   * Supplies credentials for later requests to the license server.
   */
  void auth( String userName, String password );

}
