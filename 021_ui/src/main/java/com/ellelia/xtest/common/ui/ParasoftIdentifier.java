package com.ellelia.xtest.common.ui;

/**
 * Defining interface for identify objects. This interface provide base methods for function object identify.
 */
public class ParasoftIdentifier {
  private String _sName               = null;
  /**
   * Versions default to 0, but the constructor always overwrites them.
   */
  private int    _majorVersionNumber  = 0;
  private int    _minorVersionNumber  = 0;

  private static final String DOT   = ".";
  private static final String SPACE = " ";

  /**
   * Instantiate identifier object and set specific parameters to all fields.
   *@param sName name of object.
   *@param majorVer major version number.
   *@param minorVer minor version number.
   */
  public ParasoftIdentifier( String sName, int majorVer, int minorVer ) {
    _sName = sName;
    _majorVersionNumber = majorVer;
    _minorVersionNumber = minorVer;
  }

  /**
   * @return major version number.
   */
  public final int getMajorVersionNumber() {
    return _majorVersionNumber;
  }

  /**
   * @return minor version number.
   */
  public final int getMinorVersionNumber() {
    return _minorVersionNumber;
  }

  /**
   * @return name of identified object.
   */
  protected final String getName() {
    return _sName;
  }

  /**
   * @return 0 if parameters of current object and object referenced by param are equal. If current
   * object is bigger than referenced'o then value > 0 else value < 0.
   */
  public int compareTo( Object object ) {
    // Throws ClassCastException for non-identifiers and NullPointerException for null; a null name
    // on either side also throws.
    ParasoftIdentifier ident = (ParasoftIdentifier)object;
    // Ordering is by name first, then major version, then minor version; for example "A 2.0" sorts
    // before "A 2.5".
    int result = _sName.compareTo( ident.getName() );
    if ( result != 0 ) {
      return result;
    }
    //Compare the version
    if ( _majorVersionNumber != ident.getMajorVersionNumber() ) {
      // Subtraction can overflow for versions of opposite sign near the int limits, which would
      // flip the sign of the result.
      return _majorVersionNumber - ident.getMajorVersionNumber();
    }
    return _minorVersionNumber - ident.getMinorVersionNumber();
  }

  /**
   * @return version of Parasoft object.
   */
  public String getVersion() {
    // For example, major 3 and minor 12 give "3.12".
    return new StringBuilder( String.valueOf( _majorVersionNumber ) ).append( DOT )
    .append( _minorVersionNumber ).toString();
  }

  /**
   * @return string representation of identifier.
   */
  public String toString() {
    // String.valueOf prints a null name as "null" instead of throwing.
    return new StringBuilder( String.valueOf( _sName ) ).append( SPACE )
    .append( _majorVersionNumber ).append( DOT ).append( _minorVersionNumber ).toString();
  }

  /**
   * Check compatibility of two identifers objects.
   * @param identifier identifier to compare.
   * @return true if objects are compatible.
   */
  public boolean isCompatible( ParasoftIdentifier identifier ) {
    // Compatible only when the names match and the other version is not newer than this one; for
    // example, this 2.3 accepts 2.1 and 1.9 but rejects 2.4 and 3.0.
    if ( !_sName.equals( identifier.getName() ) ) {
      return false;
    }
    if ( identifier.getMajorVersionNumber() > _majorVersionNumber ) {
      return false;
    }
    if ( identifier.getMajorVersionNumber() == _majorVersionNumber ) {
      // The minor version matters only when the major versions are equal.
      if ( identifier.getMinorVersionNumber() > _minorVersionNumber ) {
        return false;
      }
    }
    return true;
  }

}
