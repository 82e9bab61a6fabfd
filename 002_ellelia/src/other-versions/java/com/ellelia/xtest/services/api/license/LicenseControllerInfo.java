package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IControllerInfo;

/**
 * Class which represent a reference to a license controller.  It contains-
 *<code> {controller id, controller major version, controller minor version }</code>.
 */
public final class LicenseControllerInfo implements IControllerInfo {

  /**
   * Create an instance of {@link LicenseControllerInfo}.
   * @param sId the controller id
   * @param sName the controller name
   * @param nMajorVersion the major version
   * @param nMinorVersion the minor version
   */
  public LicenseControllerInfo(String sId, String sName, int nMajorVersion, int nMinorVersion){
    _sId           = sId;
    _sName         = sName;
    _majorVersion  = nMajorVersion;
    _minorVersion  = nMinorVersion;
  }

  /**
   * Returns string identification of the controller.
   */
  public String getId(){
    return _sId;
  }

  /**
   * Returns the name of the controller.
   */
  public String getName(){
    return _sName;
  }

  /**
   * Get version string.
   * @return version string in form '1.0'
   */
  public String getVersion(){
    // Built from the two numbers, so major 2 and minor 10 give "2.10"; compare versions with the
    // ints, not this string.
    return _majorVersion + DOT + _minorVersion;
  }

  /**
   * Get major version.
   * @return the major version
   */
  public int getMajorVersion() {
    return _majorVersion;
  }

  /**
   * Get minor version
   * @return the minor version
   */
  public int getMinorVersion() {
    return _minorVersion;
  }

  /**
   * Orders by id, then major version, then minor version. The argument must be a
   * LicenseControllerInfo or a ClassCastException is thrown; a null argument or a null id throws
   * NullPointerException. The name takes no part in the ordering.
   */
  public int compareTo(Object idObj){
    LicenseControllerInfo ident = (LicenseControllerInfo) idObj;

    int c = _sId.compareTo(ident.getId());
    if (c != 0){
      return c;
    }

    if (_majorVersion != ident.getMajorVersion()){
      // Subtracting is correct only while versions stay far from the int limits, which holds for
      // ordinary version numbers.
      return _majorVersion - ident.getMajorVersion();
    }
    return _minorVersion - ident.getMinorVersion();
  }

  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append(getId());
    sb.append(SPACE);
    sb.append(_majorVersion);
    sb.append(DOT);
    sb.append(_minorVersion);
    return sb.toString();
  }

  /**
   * Checks whether the given controller has the same id and a version not newer than this one.
   */
  public boolean isCompatible(LicenseControllerInfo controllerInfo) {
    // Compatibility is one-way: with this at 2.3, a controller at 2.1 or 1.9 is accepted, while
    // 2.4 or 3.0 is refused.
    if(!getId().equals(controllerInfo.getId())) {
      return false;
    }
    if(controllerInfo.getMajorVersion() > _majorVersion) {
      return false;
    }
    if(controllerInfo.getMajorVersion() == _majorVersion) {
      if(controllerInfo.getMinorVersion() > _minorVersion) {
        return false;
      }
    }
    return true;
  }
  
  private final String _sId;
  private final String _sName;
  private final int _majorVersion;
  private final int _minorVersion;

  private static final String DOT = "."; 
  private static final String SPACE = " ";
}
