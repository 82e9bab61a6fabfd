package com.ellelia.xtest.common;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Trailing zero parts are dropped, so "1.2.0" and "1.2" hold the same parts and compare equal.
 */
public class VersionInfo
implements Comparable<VersionInfo>{

  public static final VersionInfo ZERO = new VersionInfo( (int [])null );

  /**
   * Keyed by the exact string, so "1.0" and "1.00" are cached separately; entries are never
   * removed.
   */
  private static final Map<String, VersionInfo> VERSIONS_MAP = new HashMap<String, VersionInfo>();
  
  private boolean _valid = true;
  private int [] _parts = null;

  /**
   * Get version info 
   * @param sVer sVer 
   * @return objects
   */
  public static VersionInfo get( String sVer ){
    if( UString.isEmpty( sVer ) ) {
      return ZERO;
    }
    VersionInfo vi = null;
    
    // Lookup and insert run under one lock, so concurrent callers get a single shared instance per
    // string.
    synchronized  (VERSIONS_MAP ){
      vi = VERSIONS_MAP.get( sVer );
      if( vi == null ){
        vi = new VersionInfo( sVer );
        VERSIONS_MAP.put( sVer, vi );
      }
    }
    return vi;
  }

  /**
   * Construct version object from given string.
   * @param sVer sVer 
   */
  private VersionInfo( String sVer ) {
    List<Integer> partsList = new ArrayList<Integer>();
    if( sVer != null){
      try{
        // Parsing stops at the first non-numeric part: "1.2.x" keeps [1, 2] and stays valid, while
        // "x.1" has no parts and is invalid.
        for ( String part : sVer.split( "\\." ) ) {
          partsList.add( Integer.valueOf( part ) );
        }
      } catch ( NumberFormatException nfe ){
        if( partsList.isEmpty() ){
          _valid = false;
        }
      }
    }

    set(  UInteger.toIntArray( partsList ) );
  }

  /**
   * Construct version object.
   * @param aParts as sVer numbers.
   */
  public VersionInfo( int [] aParts ){
    set( aParts );
  }

  /**
   * Set fields' values.
   * @param aParts as sVer numbers.
   */
  private void set( int [] aParts ){
    // One past the last non-zero part: [1, 2, 0, 0] keeps [1, 2], and [0, 0] keeps nothing.
    int iStopIndex = 0;
    if( aParts != null ){
      for( int i = 0; _valid && i < aParts.length; i++ ){
        // Any negative part invalidates the whole version.
        if(aParts[ i ] < 0){
          _valid = false;
          break;
        }

        if(aParts[ i ] != 0 ){
          iStopIndex = i + 1;
        }
      }
    }
    if( !_valid ){
      iStopIndex = 0;
    }
    _parts = new int[ iStopIndex ];
    if( iStopIndex != 0 ){
      System.arraycopy( aParts, 0, _parts, 0, iStopIndex );
    }
  }

  /**
   * Returns negative, 0, or positive as this object is along numerically less than,
   * equal to, or greater than the argument version.
   * Note: it is intended to order versions. Equality here is not the same as equals().
   * @param vi2 VersionInfo.
   * @return result
   */
  @Override
  public int compareTo( VersionInfo vi2 ){
    // An invalid version has length 0, so it compares equal to ZERO and below any non-zero valid
    // version.
    if( !isValid() && !vi2.isValid() ){
      return 0;
    }
    int iMinLen = Math.min( length(), vi2.length() );
    
    for( int i = 0; i < iMinLen; i++ ){
      int i_v1 = _parts[ i ];
      int i_v2 = vi2._parts[ i ];
      if( i_v1 < i_v2 ){
        return -1;
      }
      else if( i_v1 > i_v2 ){
        return 1;
      }
    }
    // When the common parts are equal, more parts wins: "1.2.1" is greater than "1.2".
    return UInteger.compare( length(), vi2.length() );
  }

  /**
   * Return number of version parts.
   * @return number.
   */
  public int length(){
    return _valid ? _parts.length : 0;
  }

  /**
   * Get Major Minor version values.
   * @return VersionInfo object
   */
  public VersionInfo getMajorMinor(){
    // Example: 3.7.2 gives 3.7, and 3 gives 3.
    int[] srcParts = new int[ 2 ];
    System.arraycopy( _parts, 0, srcParts, 0, Math.min( 2, _parts.length ) );
    return new VersionInfo( srcParts );
  }

  /**
   * Return version string representation.
   * @return string
   */
  @Override
  public String toString(){
    return toString( 0 );
  }

  /**
   * Print a string representation including at least minParts,
   * such as "major.minor.micro.rev.build" with minParts==5.
   * @param iMinNumParts iMinNumParts
   * @return String string representation.
   */
  public String toString( int iMinNumParts ){
    return toStringExact( Math.max( length(), iMinNumParts) );
  }

  /**
   * Get representative string.
   * @param numParts numParts
   * @return text
   */
  public String toStringExact(int numParts ){
    if( !_valid ){
      return "<invalid>";
    }
    final int size = Math.max( 1, numParts );
    StringBuilder sbVer = new StringBuilder();
    for(int i = 0; i < size; i++ ){
      if(i != 0){
        sbVer.append( "." );
      }
      sbVer.append( getPart( i ) );
    }
    return sbVer.toString();
  }

  /**
   * Ditto, but clipped at <code>maxParts</code>
   * @param maxParts maxParts
   * @return String text
   */
  public String toStringMax( int maxParts ){
    return toStringExact( Math.min( length(), maxParts ) );
  }

  /**
   * Check is valid.
   * @return result
   */
  public boolean isValid(){
    return _valid;
  }

  /**
   * Return version numbers.
   * @return array of numbers
   */
  public int[] getParts(){
    // This is the internal array of a cached shared instance; callers must not modify it.
    return _parts;
  }

  /**
   * Returns the component of the version specified by iPart.
   * In out of range, returns 0.
   * @param iPart iPart
   * @return version
   */
  public int getPart( int iPart ){
    return _valid &&
    iPart < length() &&
    iPart >= 0
      ? _parts[ iPart ]
          : 0;
  }

  /**
   * Indicates whether the version has no non-zero parts (e.g. {@code 0.0.0}) or is invalid.
   * @return {@code true} if the version is zero, {@code false} otherwise
   */
  public boolean isZero() {
    // An invalid version also has length 0 and counts as zero.
    if( length() == 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Check if version is matched with versions range
   * @param sVersion version to check
   * @param sVersionRequirement ranges
   * @return result
   */
  public static boolean versionMatch( String sVersion, String sVersionRequirement ){

    // Expects a form such as "[1.0,2.0)"; only '(' and ')' exclude a bound, any other character
    // includes it. Bounds are not trimmed, so a space after the comma makes that bound fail to
    // parse.
    char[] aVerRequirement = sVersionRequirement.toCharArray();
    char cStartChar = aVerRequirement[ 0 ];
    char cEndChar = aVerRequirement[ aVerRequirement.length - 1 ];
    sVersionRequirement = sVersionRequirement.substring( 1, sVersionRequirement.length() - 1 ); //remove braces
    StringTokenizer st = new StringTokenizer( sVersionRequirement, "," );

    // StringTokenizer skips empty tokens, so "[,2.0]" has one token and is rejected.
    if( st.countTokens() != 2 ){
      Logger.getLogger().error( "Invalid version requirement format:" + sVersionRequirement );
      return false;
    }
    VersionInfo minimumVersion = VersionInfo.get( st.nextToken() );
    VersionInfo maximumVersion = VersionInfo.get( st.nextToken() );
    
    VersionInfo currentVersion = VersionInfo.get( sVersion );

    //check if current version matches
    int iMinCompare = minimumVersion.compareTo( currentVersion );
    int iMaxCompare = currentVersion.compareTo( maximumVersion );

    if( ( iMinCompare < 0 && iMaxCompare < 0 ) ) {
      return true;
    }
    else if( iMinCompare <= 0 && iMaxCompare <= 0 ){
      if( iMinCompare == 0 && cStartChar == '(' ) {
        return false;
      }
      else if( iMaxCompare == 0 && cEndChar == ')' ) {
        return false;
      }
      else {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the compatible version of the input version for the given series level.
   * 
   * @param version the input version.
   * @param compatibleLevel the compatible version series level.
   * @return the input version if its minor version does not exceed compatibleLevel;
   * otherwise the version major.compatibleLevel.(minor*100 + micro).
   */
  public static final VersionInfo getSeriesCompatibleVersion( VersionInfo version, int compatibleLevel ) {
    // Example: 10.5.3 with level 2 gives 10.2.503; missing parts read as 0.
    final int majorVersion = version.getPart( 0 );
    final int minorVersion = version.getPart( 1 );
    final int microVersion = version.getPart( 2 );

    // A minor equal to the level returns the input unchanged; a lower minor is logged but still
    // returned unchanged.
    if( minorVersion <= compatibleLevel ) {
      if( minorVersion < compatibleLevel ) {
        Logger.getLogger().error( "Illegal compatible level: minorVersion < compatibleLevel" );
      }

      return version;
    }

    final VersionInfo newVersion = new VersionInfo( new int[] { majorVersion, compatibleLevel, minorVersion * 100 + microVersion } );
    return newVersion;
  }
  
}
