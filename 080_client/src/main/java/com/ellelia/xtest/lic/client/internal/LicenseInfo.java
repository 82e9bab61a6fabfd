package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

/**
 * Describes recognized license for the product
 * 
 */
public class LicenseInfo implements ILicenseInfo {

  /**
   * @see com.ellelia.xtest.services.api.license.ILicenseInfo#getLicenseType()
   */
  @Override
  public LicenseType getLicenseType()
  {
    return _licenseType;
  }

  /**
   * @return expiration date
   */
  public final String getExpirationDate()
  {
    return _sExpirationDate;
  }

  /**
   * @return license password
   */
  public final String getPassword()
  {
    return _sPassword;
  }

  /**
   * @return network license manager host descriptor
   */
  public LicenseServerDescriptor getServerDescriptor()
  {
    return _serverDescriptor;
  }

  /**
   * @return true if license is borrowed
   */
  public final boolean isBorrow()
  {
    return _bBorrow;
  }

  /**
   * @return new duration for license borrowing in ms
   */
  public final long getNewBorrowDuration()
  {
    return _lNewBorrowDuration;
  }

  public final String getCurrentNetworkEditionKey()
  {
    return _sNetworkEditionKey;
  }

  /**
   * If not empty then only given features are enabled (custom edition).
   */
  public final LicenseFeature[] getCustomEditionFeatures()
  {
    return _aCustomEditionFeatures;
  }

  /**
   * @param licenseType one of ELicenseType
   * @param sExpirationDate expiration date
   * @param sPassword license password depends on license type. For registry - product key
   * @param serverDescriptor network license manager (javaServer, network) host descriptor,
   *        for borrowed license it is always set
   * @param bBorrow true is license is borrowed
   * @param lNewBorrowDuration new time in millis to borrow license
   * @param aCustomEditionFeatures featture edition
   * @param sNetworkEditionKey network edition key
   * @param bTrial true if license is a trial
   * @param bAnyErrors true if there were any errors
   */
  public LicenseInfo(
                      LicenseType licenseType,
                      String sExpirationDate,
                      String sPassword,
                      LicenseServerDescriptor serverDescriptor,
                      boolean bBorrow,
                      long lNewBorrowDuration,
                      LicenseFeature[] aCustomEditionFeatures,
                      String sNetworkEditionKey,
                      boolean bTrial,
                      boolean bAnyErrors )
  {
    _licenseType = licenseType;
    _sExpirationDate = sExpirationDate;
    _sPassword = sPassword;
    _serverDescriptor = serverDescriptor;
    _bBorrow = bBorrow;
    _lNewBorrowDuration = lNewBorrowDuration;
    _aCustomEditionFeatures = aCustomEditionFeatures;
    _sNetworkEditionKey = sNetworkEditionKey;
    _bTrial = bTrial;
    _bAnyErrors = bAnyErrors;
  }

  /*
   * @see Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    // Equality and the hash both rely on toString, so only the fields printed there count. Trial,
    // error and borrow fields are ignored.
    if( !(obj instanceof LicenseInfo) ) {
      return false;
    }

    // Two instances with the same type, expiration date, password, host, edition key and feature
    // names are equal.
    return toString().equals( obj.toString() );
  }

  /*
   * @see Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }

  /*
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuffer sbResult = new StringBuffer( "LicenseInfo" );
    sbResult.append( "[LicenseType=" );
    sbResult.append( _licenseType );
    sbResult.append( "][ExpirationDate=" );
    sbResult.append( String.valueOf( _sExpirationDate ) );
    sbResult.append( "][Password=" );
    // The password is part of the text, so it appears wherever this string is logged.
    sbResult.append( String.valueOf( _sPassword ) );
    sbResult.append( "][Host=" );
    sbResult.append( _serverDescriptor );
    sbResult.append( "][EditonKey=" );
    sbResult.append( String.valueOf( _sNetworkEditionKey ) );
    sbResult.append( "][Features=" );
    // A null features array prints as "null", while an empty one prints nothing. The two therefore
    // compare as unequal.
    if( _aCustomEditionFeatures == null ) {
      sbResult.append( "null" );
    } else {
      int length = _aCustomEditionFeatures.length;
      if( length > 0 ) {
        // Names are joined with commas and no trailing comma, for example "A,B".
        for( int i = 0; i < length - 1; i++ ) {
          sbResult.append( _aCustomEditionFeatures[i].getDisplayName() );
          sbResult.append( "," );
        }
        sbResult.append( _aCustomEditionFeatures[length - 1].getDisplayName() );
      }
    }
    sbResult.append( "]" );
    return sbResult.toString();
  }

  private LicenseType _licenseType = LicenseType.Local;
  private String _sExpirationDate = null;
  private String _sPassword = null;
  private LicenseServerDescriptor _serverDescriptor = null;
  private String _sNetworkEditionKey = null;
  private LicenseFeature[] _aCustomEditionFeatures = null;
  private boolean _bBorrow = false;
  /**
   * -1 means no new borrow duration was given.
   */
  private long _lNewBorrowDuration = -1;
  private boolean _bTrial = false;
  private boolean _bAnyErrors = false;

  public boolean isTrial()
  {
    return _bTrial;
  }

  public boolean hasErrors()
  {
    return _bAnyErrors;
  }
}
