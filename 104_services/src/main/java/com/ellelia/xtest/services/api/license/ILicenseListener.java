package com.ellelia.xtest.services.api.license;

/**
 * Listens to license operations.
 */
public interface ILicenseListener {

  /**
   * Informs the listener that the state of a license has changed.
   * 
   * @param controllerId controller id
   */
  void licenseStateChanged( String controllerId );

}
