package com.ellelia.xtest.services.api.license;

/**
 * Types of license.
 */
public enum LicenseType {

  /** License keys use <i>nodelock id</i> to bind license to the local machine. */
  Local( 0 ),
  /** License contained in DTP and accessed via network facility through DTP server. */
  Network_Dtp( 1 ),
  /** License acquired through network facility using LicenseServer. */
  Network_LicServ( 2 );

  private int _value;

  private LicenseType( int value ) {
    _value = value;
  }

  /**
   * Returns whether or not this is a network license type.
   * 
   * @return true if network, false if local.
   */
  public boolean isNetwork() {
    // Every value above 0 counts as network, so a new positive type is network by default.
    if( _value > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Returns whether or not this is a local license type.
   * 
   * @return true if local, false if network.
   */
  public boolean isLocal() {
    if( _value == 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Gets the enum value.
   * 
   * @return enum value
   */
  public int getValue() {
    return _value;
  }

  /**
   * Transforms the int to license type enum.
   * 
   * @param value value
   * @return license type
   */
  public static LicenseType fromInt( int value ) {
    for( LicenseType type : LicenseType.values() ) {
      if( type._value == value ) {
        return type;
      }
    }

    // Unknown values fall back to Local: fromInt(7) returns Local, not an error.
    return Local;
  }

}
