package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.common.PathUtil;

/**
 * Set of methods helping to construct share paths.
 * Share paths have format "/pathPart1/pathPart2/".
 */
public final class SharingPathUtil {

  private SharingPathUtil() {}
  
  /**
   * Splits given path to single path parts using slash, backslash and given separator as split separators.
   * Then builds new path by starting from the separator, then adding all path parts followed by the separator.
   * <p> 
   * Removes from:
   * <ul>
   * <li> the beginning of the path extra slash and backslash
   * <li> the inside path part extra back and forth slash and backslash
   * <li> the end of path extra slash and backslash
   * <li> duplicated slash and backslash
   * </ul>
   * @param sPath path to normalize e.g. "\///par/ent\fil e\/"
   * @return normalized path e.g. "/par/ent/fil e/"
   * @param sSeparator path separator used in share repository
   */
  public static String normalizePath( String sPath, String sSeparator ){
    return normalizePath( sPath, sSeparator, true, true );
  }
  
  /**
   * @param sPath path to normalize
   * @param sSeparator path separator used in share repository
   * @param bAddPrefix add path separator at the beginning flag
   * @param bAddSuffix add path separator at the ending flag
   * @return normalized path or null for null path
   */
  public static String normalizePath( String sPath, String sSeparator, boolean bAddPrefix, boolean bAddSuffix ) {
    if( sPath == null ) return null;
    
    String[] asPath= splitPath( sPath, sSeparator );
    
    StringBuilder sbPath= new StringBuilder();
    if( bAddPrefix ){
      // For example "a\\b" with separator "/" gives "/a/b/" with both flags, and "a/b" with
      // neither.
      sbPath.append( sSeparator );
    }
    for( int idx= 0; idx < asPath.length; idx++ ) {
      sbPath.append( asPath[idx] );
      if( (idx < asPath.length - 1) || bAddSuffix ) {
        sbPath.append( sSeparator );
      }
    }
    return sbPath.toString();
  }

  public static String normalizePrefix( String sPath, String sSeparator, boolean bAddPrefix ){
    if( sPath== null ) return null;
    // Only one leading separator is added or removed; no other normalizing is done.
    if( bAddPrefix == true && sPath.startsWith( sSeparator ) == false ){
      return sSeparator + sPath;
    }else if( bAddPrefix == false && sPath.startsWith( sSeparator ) == true ){
      return sPath.substring( sSeparator.length() );
    }else
      return sPath;
  }

  /**
   * @param sPath path to find parent of
   * @param sSeparator share path separator
   * @return returns parent path of given path
   */
  public static String createParentPath( String sPath, String sSeparator ) {
    if( sPath == null ) return null;
    
    String[] asPath= splitPath( sPath, sSeparator );
    // An empty path or a root-only path has no parent and returns null.
    if( asPath == null || asPath.length == 0 ) return null;
    
    StringBuilder sbPath= new StringBuilder();
    sbPath.append( sSeparator );
    // The last part is dropped: "/a/b/c/" gives "/a/b/". A single part gives the separator alone.
    for( int idx= 0; idx < asPath.length-1; idx++ ) {
      sbPath.append( asPath[idx] );
      sbPath.append( sSeparator );
    }
    return sbPath.toString();
  }

  /**
   * Gets the last path part.
   * @param sPath path to split
   * @param sSeparator share path separator used to split
   * @return last part of path or null
   */
  public static String extractName( String sPath, String sSeparator ){
    String[] asPath= splitPath( sPath, sSeparator );
    if( asPath == null || asPath.length == 0 ) return null;
    
    return asPath[ asPath.length-1 ];
  }
  
  private static String[] splitPath( String sPath, String sSeparator ) {
    // Slash, backslash and the repository separator all split, so mixed separators normalize the
    // same way.
    String[] asPath= PathUtil.splitPath( sPath, "/\\"+sSeparator );
    return asPath;
  }
}
