package com.ellelia.xtest.lic.client;

/**
 * Listener notified by a license module when a license check is finished.
 */
public interface ILicenseModuleListener {

  /**
   * @param bFeaturesChanged <code>true</code> if checking finished with changing available license features
   */
  void checkingFinished( boolean bFeaturesChanged );
}
