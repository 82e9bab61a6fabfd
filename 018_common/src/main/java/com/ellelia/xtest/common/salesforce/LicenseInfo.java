package com.ellelia.xtest.common.salesforce;

/**
 * Licence answered by the activation service: the product name and the licence key.
 */
public class LicenseInfo {

  private final String _sName;
  private final String _sKey;

  /**
   * Values are stored as given, and null is not rejected.
   */
  public LicenseInfo( String sName, String sKey ) {
    _sName = sName;
    _sKey = sKey;
  }

  public String getName() {
    return _sName;
  }

  public String getKey() {
    return _sKey;
  }
}
