/*
 * Holds a named tool's id, major and minor version and encoded feature value, all set by the
 * package-private constructor and read back through getters and a four-line toString.
 */
package com.ellelia.xtest.lic.client.internal.validator;

public class Feature {

  private String _sName = null;
  private int _id       = 0;
  private int _majorVersion  = 0;
  private int _minorVersion  = 0;
  private int _encodedFeatures = 0;

  Feature( String sName, int id, int major, int minor, int family, int encodedFeatures, boolean bEncodeFeatures){
    _sName     = sName;
    _id        = id;
    _majorVersion   = major;
    _minorVersion   = minor;
    _encodedFeatures = encodedFeatures;
  }

  public String getName(){
    return _sName;
  }
  
  public int getToolId(){
    return _id;
  }

  public int getMajor(){
    return _majorVersion;
  }

    public int getMinor(){
    return _minorVersion;
  }
  
  /**
   * Returns the encodedFeatures argument of the constructor unchanged.
   */
  public int getEncodedFeautre(){
    return _encodedFeatures;
  }

  @Override
  public String toString() {
    // Unlike the password dump, the first line has no leading separator; each later line is
    // preceded by one.
    final String ls = System.getProperty("line.separator"); //$NON-NLS-1$
    StringBuffer buffer = new StringBuffer( 128 );
    buffer.append( "Name: " ).append( getName() ); //$NON-NLS-1$
    buffer.append( ls ).append( "Tool id: " ).append( getToolId() ); //$NON-NLS-1$
    // The version prints as major, a dot, then minor, so 3 and 12 give "3.12".
    buffer.append( ls ).append( "Version: " ).append( getMajor() ) //$NON-NLS-1$
          .append( '.' ).append( getMinor() );
    buffer.append( ls ).append( "Features: " ).append( getEncodedFeautre() ); //$NON-NLS-1$
    return buffer.toString();
  }

}
