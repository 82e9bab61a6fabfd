package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.ShareAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Path finder used for analyzing projects stored in shares.
 * Finds projects of given share
 */
public class SharePathsFinder {
  
  private final String _sPrefix;
  private final String _sPathSeparator;
  /**
   * Listing of the top folders under the prefix, filled lazily. Null means it has not been loaded
   * yet.
   */
  private Set<String> _roots;
  /**
   * Cache of share paths checked for existence. False entries also stop later lookups early.
   */
  private final Map<String,Boolean> _folders;

  
  /**
   * @param sPrefix share prefix which could be related with project source paths.
   * @param sPathSeparator path separator used to join share path parts.
   */
  public SharePathsFinder( String sPrefix, String sPathSeparator ) {
    _roots= null;
    _sPrefix= sPrefix;
    _sPathSeparator= sPathSeparator;
    _folders= new HashMap<String, Boolean>();
  }
  
  /**
   * Obtains share path related with given path.
   * @param share share implementation.
   * @param sLocalPath local path to compare with available folders at given <code>IShare</code>.
   * @return path for <code>IShare</code> methods or null if path is not related with share files.
   */
  public synchronized String getSharePath( IShare share, String sLocalPath ){
    
    StringBuilder sb= new StringBuilder();
    String[] segments= PathUtil.splitPath( sLocalPath );
    for( String segment : segments ) {
      // Everything before the first segment naming a root folder is skipped. After that, every
      // segment is added. For example "C:/ws/proj/src" becomes "proj/src" when "proj" is a root.
      if( isRootDir( share, segment ) && sb.length() == 0 ) {
        sb.append( segment );
      }
      else if( sb.length() > 0 ){
        sb.append( _sPathSeparator );
        sb.append( segment );

        String sDirPath = getSharePath( sb.toString() );
        Boolean status= _folders.get( sDirPath );
        // Only a cached negative result ends the walk early. Paths that were never checked do not
        // trigger share calls here.
        if( status != null && status.booleanValue() == false ){
          return null;
        } 
      }
    }
    if (sb.length()==0 ) return null;
    
    String sSharePath= SharingPathUtil.normalizePath( sb.toString(), _sPathSeparator );

    /*
     * may be directory before last (scope) of given sLocalPath
     * may be toplevel dir, for which we can't check
     */
    String sShareParentPath= SharingPathUtil.createParentPath( sSharePath, _sPathSeparator );
    // Only the parent is checked, since the last segment may be a file or a scope that does not
    // exist yet.
    if( isDir( share, sShareParentPath ) ){
      return sSharePath;
    }else{
      return null;
    }
  }
  
  /**
   * Resets internal cache used to quickly obtain not changing information
   * 
   */
  public synchronized void resetCache(){
    if( _roots != null ) {
      _roots.clear();
      _roots= null;
    }
    _folders.clear();
  }

  private Set<String> getRootDirs( IShare share ){
    // A listing failure is still cached as an empty set, so roots stay empty until resetCache.
    if( _roots != null ) return _roots;
    
    _roots= new HashSet<String>();
    try {
      String sNormalizedPrefix= SharingPathUtil.normalizePath( _sPrefix, _sPathSeparator );
      String[] asChildren= share.listDirs( sNormalizedPrefix );
      if( asChildren != null ) {
        _roots.addAll( Arrays.asList( asChildren ) );
      }
    }
    catch( ShareAccessException e ) {
      Logger.getLogger().warn( e );
    }
    return _roots;
  }

  private boolean isRootDir( IShare share, String sName ) {
    Set<String> projects= getRootDirs( share );
    return projects.contains( sName );
  }
  
  private boolean isDir( IShare share, String sDirPath ){
    // The share root always counts as an existing folder.
    if ( _sPathSeparator.equals( sDirPath )) return true; //at parent dir root
    String sRootName= getRootName( sDirPath );
    if( isRootDir( share, sRootName ) == false ) return false;

    String sSharePath= getSharePath( sDirPath );

    Boolean status= _folders.get( sSharePath );
    if( status == null ) {
      try {
        // Passing a null name asks for the attributes of the folder path itself. A null result
        // means it does not exist.
        ShareAttributes attrs= share.getEntryAttributes( sSharePath, null );
        status= (attrs != null);
      }
      catch( ShareAccessException e ) {
        Logger.getLogger().warn( e );
      }
      // An access failure is cached as false and is not retried until resetCache.
      if( status == null ){
        status= Boolean.FALSE;
      }
      _folders.put( sSharePath, status );
    }
    return status.booleanValue();
  }

  private String getSharePath( String sFolderPath ) {
    String sFullPath;
    if( UString.isNonEmpty( _sPrefix ) ) {
      sFullPath= _sPrefix+_sPathSeparator+sFolderPath;
    } else {
      sFullPath= sFolderPath;
    }
    return SharingPathUtil.normalizePath( sFullPath, _sPathSeparator );
  }

  private String getRootName( String sDirPath ) {
    if( sDirPath.startsWith( _sPathSeparator ) ) {
      sDirPath= sDirPath.substring( _sPathSeparator.length() );
    }
    int index= sDirPath.indexOf(_sPathSeparator);
    // With index 0 (separator doubled after stripping) or no separator, the whole remainder is
    // used as the name.
    if( index <=0 ) return sDirPath;
      
    return sDirPath.substring( 0, index );
  }
  
}
