/*
 * Adapts a generic license listener to the module listener interface, forwarding the analyzer ID
 * it was built with only when a check changes the available features.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.services.api.license.ILicenseListener;

/**
 * Simple wrapper for ILicenseListener
 */
public class LicenseListenerAdapter implements ILicenseModuleListener {

  private final String _sAnalyzerId;
  private final ILicenseListener _listener;
  

  public LicenseListenerAdapter(ILicenseListener listener, String sAnalyzerId) {
    _listener = listener;
    _sAnalyzerId = sAnalyzerId;
  }

  /**
   * @param bFeaturesChanged <code>true</code> if checking finished with changing available license features
   */
  @Override
  @SuppressWarnings("deprecation")
  public void checkingFinished(boolean bFeaturesChanged) {
    // A check that leaves the features unchanged produces no notification.
    if (bFeaturesChanged) {
      _listener.licenseStateChanged(_sAnalyzerId);
    }
  }
  
  /**
   * Equality and hash depend only on the wrapped listener, so adapters built around the same
   * listener for different analyzer IDs are equal.
   */
  @Override
  public boolean equals(Object object) {
    if(!(object instanceof LicenseListenerAdapter)) {
      return false;
    }
    LicenseListenerAdapter adapter = (LicenseListenerAdapter)object;
    return _listener.equals(adapter._listener);
  }
  
  @Override
  public int hashCode() {
    return _listener.hashCode();
  }
}
