/*
 * Implements a share whose directories and files are all kept in one SimpleCache as keys. Every
 * public method first normalizes the path with the platform file separator. A file is stored under
 * the key path + FILE marker + name, and a directory listing reads the bare path and drops entries
 * that start with the marker. Closing sets a flag and shuts the cache down, and isClosed reports
 * only that flag.
 */
package com.ellelia.xtest.share.internal.local;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.cache.SimpleCache;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.ShareAttributes;
import com.ellelia.xtest.share.api.util.SharingPathUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class LocalShare implements IShare
{

  //----------------------------------------------------------------------------------------
  // Implementation
  //----------------------------------------------------------------------------------------

  private boolean _bClosed = false;

  private final SimpleCache _cache;

  public LocalShare(SimpleCache cache) {
    _cache = cache;
  }

  @Override
  public String[] listFiles( String sPath ) throws ShareAccessException
  {
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    // Listing the prefix path + FILE with an empty name gives only the file entries stored
    // directly under that path.
    return _cache.list( createFileKey( sNormalizedPath, "" ) );
  }

  @Override
  public String[] listDirs( String sPath ) throws ShareAccessException
  {
    Set<String> result = new HashSet<String>();
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    // Listing the bare path returns both directory keys and file keys; file keys begin with the
    // FILE marker and are skipped below.
    String[] list = _cache.list( sNormalizedPath );
    // Each entry is read relative to the path. Entries starting with the separator or the FILE
    // marker are skipped, and a deeper entry such as "a" + separator + "b" is cut at its first
    // separator to "a". The set merges duplicates when several keys sit under the same child
    // directory.
    for( String sCandidatePath : list ) {
      if( !sCandidatePath.startsWith( PATH_SEPARATOR ) && !sCandidatePath.startsWith( FILE ) ) {
        int separatorIndex = sCandidatePath.indexOf( PATH_SEPARATOR );
        if( separatorIndex > 0 ) {
          result.add( sCandidatePath.substring( 0, separatorIndex ) );
        }
        else {
          result.add( sCandidatePath );
        }
      }
    }
    return result.toArray( new String[result.size()] );
  }

  @Override
  public void putFile( String sPath, String sName, byte[] abFile )
  {
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    _cache.setBinaryData( createFileKey( sNormalizedPath, sName ), abFile );
  }

  @Override
  public byte[] getFile( String sPath, String sName )
  {
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    return _cache.getBinaryData( createFileKey( sNormalizedPath, sName ) );
  }

  @Override
  public void deletePath( String sPath )
  {
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    _cache.deleteAll( sNormalizedPath );
  }

  @Override
  public void deleteEntry( String sPath, String sEntryName ) throws ShareAccessException
  {
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    _cache.delete( createFileKey( sNormalizedPath, sEntryName ) );
  }

  @Override
  public ShareAttributes getEntryAttributes( String sPath, String sEntryName )
  {
    String sNormalizedPath = SharingPathUtil.normalizePath( sPath, PATH_SEPARATOR );
    // Any child key, file or directory, means the path exists, so an empty listing is reported as
    // null and not as an error.
    String[] asChildren = _cache.list( sNormalizedPath );
    if( UArrays.isEmpty( asChildren ) ) {
      // invalid or non-existing path
      return null;
    }
    ShareAttributes result = new ShareAttributes();
    result.timestamp = _cache.getLastModificationTimeAll( sNormalizedPath );
    result.type = ShareAttributes.ObjectType.Unknown;
    // With a name, the entry is a File only if the listing holds exactly FILE + name, and stays
    // Unknown otherwise. A null or blank name asks about the path itself, which is reported as
    // Directory.
    if( !UString.isEmptyTrimmed( sEntryName ) ) {
      String sFile = createFileKey( "", sEntryName );
      for( String sKey : asChildren ) {
        if( sFile.equals( sKey ) ) {
          result.type = ShareAttributes.ObjectType.File;
          break;
        }
      }
    }
    else {
      result.type = ShareAttributes.ObjectType.Directory;
    }
    return result;
  }

  @Override
  public AsyncBoolResult isEditable( String sPath, AsyncParams asyncParams )
  {
    // The answer depends only on whether the cache can be written; sPath is not consulted.
    return AsyncBoolResult.getValue( asyncParams, _cache.canWrite() );
  }

  @Override
  public void close()
  {
    _bClosed = true;
    _cache.shutdown( true );
  }

  @Override
  public boolean isClosed()
  {
    return _bClosed;
  }

  /**
   * String.valueOf turns a null path into the text "null". No separator is added, so path p and
   * name n give the key p + FILE + n.
   */
  private static String createFileKey( String sNormalizedPath, String sName )
  {
    return new StringBuilder( String.valueOf( sNormalizedPath ) ).append( FILE ).append( sName ).toString();
  }

  static final String PATH_SEPARATOR = File.separator;

  /** extension to the root path to resolve path of file-type keys, in proximity of directory-type keys */
  private static final String FILE = "///FILE///";

}
