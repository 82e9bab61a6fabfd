package com.ellelia.xtest.services.api.license;

public interface ILicenseInfo {
	
  /**
   * Gets the activation password associated with the current license. The 
   * activation password field may be <code>null</code>.
   * @return the activation password associated with current license, can be null 
   */
  public String getPassword();

  /**
   * Returns the type of this license; the interface does not say whether it may be null.
   */
  public LicenseType getLicenseType();
}
