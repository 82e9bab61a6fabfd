/*
 * Carries the settings of one configured license; all of them are set once by the constructor and
 * only read afterward through getters. Equality and hashing go through the toString text rather
 * than field-by-field comparison.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

public class LicenseInfo implements ILicenseInfo {

  private LicenseType _licenseType = LicenseType.Local;
  private String _sExpirationDate = null;
  private String _sPassword = null;
  private LicenseServerDescriptor _serverDescriptor = null;
  private String _sNetworkEditionKey = null;
  private LicenseFeature[] _aCustomEditionFeatures = null;
  private boolean _bBorrow = false;
  private long _lBorrowDuration = -1;
  private boolean _bTrial = false;

  public LicenseInfo(LicenseType licenseType, String sExpirationDate, String sPassword, LicenseServerDescriptor serverDescriptor,
      boolean bBorrow, long lBorrowDuration, LicenseFeature[] aCustomEditionFeatures, String sNetworkEditionKey, boolean bTrial) {
    _licenseType = licenseType;
    _sExpirationDate = sExpirationDate;
    _sPassword = sPassword;
    _serverDescriptor = serverDescriptor;
    _bBorrow = bBorrow;
    _lBorrowDuration = lBorrowDuration;
    _aCustomEditionFeatures = aCustomEditionFeatures;
    _sNetworkEditionKey = sNetworkEditionKey;
    _bTrial = bTrial;
  }

  @Override
  public LicenseType getLicenseType() {
    return _licenseType;
  }

  public final String getExpirationDate() {
    return _sExpirationDate;
  }

  @Override
  public final String getPassword() {
    return _sPassword;
  }

  public LicenseServerDescriptor getServerDescriptor() {
    return _serverDescriptor;
  }

  public final boolean isBorrow() {
    return _bBorrow;
  }

  public final long getBorrowDuration() {
    return _lBorrowDuration;
  }

  public final String getCurrentNetworkEditionKey() {
    return _sNetworkEditionKey;
  }

  public final LicenseFeature[] getCustomEditionFeatures() {
    return _aCustomEditionFeatures;
  }

  @Override
  public boolean equals(Object obj) {
    // Equal when the toString texts match. That text leaves out the borrow flag, borrow duration
    // and trial flag, so instances that differ only in those compare equal, and custom features
    // are compared by display name alone.
    if (!(obj instanceof LicenseInfo)) {
      return false;
    }
    return toString().equals(obj.toString());
  }

  @Override
  public int hashCode() {
    // Hashes the same text that equals compares, which keeps the two consistent.
    return toString().hashCode();
  }

  @Override
  public String toString() {
    // Two features named A and B render as [Features=A,B]; an empty array gives [Features=] and a
    // null array gives [Features=null].
    StringBuffer sbResult = new StringBuffer("LicenseInfo");
    sbResult.append("[LicenseType=");
    sbResult.append(_licenseType);
    sbResult.append("][ExpirationDate=");
    sbResult.append(String.valueOf(_sExpirationDate));
    sbResult.append("][Password=");
    sbResult.append(String.valueOf(_sPassword));
    sbResult.append("][Host=");
    sbResult.append(_serverDescriptor);
    sbResult.append("][EditonKey=");
    sbResult.append(String.valueOf(_sNetworkEditionKey));
    sbResult.append("][Features=");
    //display configured custom features
    if (_aCustomEditionFeatures == null) {
      sbResult.append("null");
    } else {
      final int length = _aCustomEditionFeatures.length;
      if (length > 0) {
        // A comma follows each name except the last, which is appended alone after the loop; the
        // length check keeps an empty array from indexing at -1.
        for (int i = 0; i < length - 1; i++) {
          sbResult.append(_aCustomEditionFeatures[i].getDisplayName());
          sbResult.append(",");
        }
        sbResult.append(_aCustomEditionFeatures[length - 1].getDisplayName());
      }
    }
    sbResult.append("]");
    return sbResult.toString();
  }

  @Override
  public boolean isTrial() {
    return _bTrial;
  }

}
