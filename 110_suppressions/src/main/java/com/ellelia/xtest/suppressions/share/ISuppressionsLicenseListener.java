package com.ellelia.xtest.suppressions.share;

/**
 * Notified whenever the suppression license is switched on or off.
 */
public interface ISuppressionsLicenseListener{

  /**
   * Method is invoked when state of the suppression license has changed.
   * 
   * @param bEnabled - <code>true</code> if suppression license is enabled or <code>false</code>
   *          otherwise
   */
  void licenseStateChanged( boolean bEnabled );

}
