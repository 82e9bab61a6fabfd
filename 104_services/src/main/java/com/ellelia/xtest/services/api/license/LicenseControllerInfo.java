package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IControllerInfo;

/**
 * Representation of license controller information.
 */
public final class LicenseControllerInfo implements IControllerInfo {

  private final String _sId;
  private final String _sName;
  private final int _majorVersion;
  private final int _minorVersion;

  private static final String DOT = "."; //$NON-NLS-1$
  private static final String SPACE = " "; //$NON-NLS-1$

  /**
   * Constructor.
   * 
   * @param sId Product id for this controller.
   * @param sName Product name for this controller.
   * @param majorVersion major part of product version for this controller
   * @param minorVersion minor part of product version for this controller
   */
  public LicenseControllerInfo( String sId, String sName, int majorVersion, int minorVersion ) {
    // No null checks here; a null id makes compareTo, isCompatible and equality tests on getId
    // throw NullPointerException.
    _sId = sId;
    _sName = sName;
    _majorVersion = majorVersion;
    _minorVersion = minorVersion;
  }

  /**
   * @return Product id for this controller
   */
  @Override
  public String getId() {
    return _sId;
  }

  /**
   * @return Product name for this controller
   */
  @Override
  public String getName() {
    return _sName;
  }

  /**
   * @return Product version, for majorVersion=1 and minorVersion=2 returns "1.2"
   */
  @Override
  public String getVersion() {
    // No padding: major 1, minor 10 gives "1.10".
    return new StringBuilder( String.valueOf( _majorVersion ) ).append( DOT ).append( _minorVersion ).toString();
  }

  /**
   * @return major part of product version for this controller
   */
  public int getMajorVersion() {
    return _majorVersion;
  }

  /**
   * @return minor part of product version for this controller
   */
  public int getMinorVersion() {
    return _minorVersion;
  }

  /**
   * Compares two instances.
   * 
   * @param obj other instance to compare
   * @return a positive value if this instance is greater than the passed one,
   *         a negative value if this instance is less than the passed one,
   *         0 if this instance is equal to the passed one
   */
  public int compareTo( Object obj ) {
    // Throws ClassCastException for any other type and NullPointerException for null.
    LicenseControllerInfo ident = (LicenseControllerInfo)obj;
    // Id is compared first, so different products order by id whatever their versions.
    final int result = _sId.compareTo( ident.getId() );
    if( result != 0 ) return result;
    if( _majorVersion != ident.getMajorVersion() ) {
      // Example: "a 2.1" against "a 1.9" returns 1; minor parts are compared only when majors are
      // equal.
      return _majorVersion - ident.getMajorVersion();
    }
    else {
      return _minorVersion - ident.getMinorVersion();
    }
  }

  /**
   * @return Product id + version in format for this controller
   */
  @Override
  public String toString() {
    // Example: id "x" with 3.2 gives "x 3.2"; a null id prints as "null".
    return new StringBuilder( String.valueOf( getId() ) ).append( SPACE ).append( _majorVersion ).append( DOT ).append( _minorVersion ).toString();
  }

  /**
   * Checks the compatibility with the other instance.
   * 
   * @param ident other instance to check
   * @return true if this instance is compatible with the other instance
   */
  public boolean isCompatible( LicenseControllerInfo ident ) {
    // Products must be the same.
    if( !getId().equals( ident.getId() ) ) {
      return false;
    }
    // Greater major versions are not compatible.
    if( ident.getMajorVersion() > _majorVersion ) {
      // Accepts only versions not newer than this one: at 3.2, versions 3.2, 3.1 and 2.9 pass, 3.3
      // and 4.0 fail.
      return false;
    }
    // Minor version greater then this instance's.
    else if( ident.getMajorVersion() == _majorVersion && ident.getMinorVersion() > _minorVersion ) {
      return false;
    }
    // Same or lower versions are compatible.
    return true;
  }

}
