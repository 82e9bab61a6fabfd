/*
 * Declares what a license-server client provides: its server version and start-up mode, requests
 * for or borrowing of a product feature's license at a given major and minor version and address,
 * release of that license, and setting of user credentials.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.LicenseResult;

public interface ILicenseServerClient {

  String getServerVersion();

  boolean getStartDeactivated();

  /**
   * Single-feature request; the result carries the overall status and feature statuses.
   */
  LicenseResult getLicense( int iProductId,
                            String sFeatureName,
                            int iMajorVersion,
                            int iMinorVersion,
                            String sAddress );

  /**
   * Checks a main feature together with several named features in one request.
   */
  LicenseResult getLicense( int iProductId,
                            String sMainFeatureName,
                            String[] asFeatureNames,
                            int iMajorVersion,
                            int iMinorVersion,
                            String sAddress );

  /**
   * Like getLicense, with the number of minutes to borrow the license for.
   */
  LicenseResult borrowLicense( int iProductId,
                               String sFeatureName,
                               int iMajorVersion,
                               int iMinorVersion,
                               String sAddress,
                               long lBorrowMinutes );

  LicenseStatus releaseLicense( int iProductId,
                                String sFeatureName,
                                int iMajorVersion,
                                int iMinorVersion,
                                String sAddress );

  void auth( String usr, String passwd );

}
