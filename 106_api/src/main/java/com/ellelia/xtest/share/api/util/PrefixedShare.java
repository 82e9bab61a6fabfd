package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.share.api.IReadPropertiesShare;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.ShareAttributes;

import java.util.Properties;

/**
 * Decorates given share adding path prefix to every invoked command.
 * The share's paths begin with "/".
 */
public class PrefixedShare implements IShare, IReadPropertiesShare {

  /** Source share */
  final private IShare _source;

  /** e.g. "/parentDir" */
  final private String _sPrefix;

  /** path separator to use in normalizing paths */
  final private String _sSeparator;

  /** 
   * True when the prefix ends with the separator, so the
   * leading separator is stripped from passed paths */
  final private boolean _bIsDirPrefix;
  
  /**
   * Creates a share which decorates given <code>IShare</code> by adding prefix to each
   * <code>IShare</code> method parameters which therefore are paths.
   * @param source Repository implementation to decorate.
   * @param sPrefix Prefix to add ex. "/parentDir".
   * @param sSeparator Separator used in shared repository paths, e.g. "/" for Unix.
   */
  public PrefixedShare(IShare source, String sPrefix, String sSeparator){
    _source= source;
    _sPrefix= sPrefix;
    _sSeparator= sSeparator;
    // A prefix ending in the separator, such as "/parentDir/", takes paths without a leading
    // separator. One without it, such as "/parentDir", needs the separator added so the two join
    // correctly.
    _bIsDirPrefix= _sPrefix.endsWith( sSeparator );
  }

  /**
   * Lists files in share root.
   */
  public String[] listFiles() throws ShareAccessException {
    // An empty path means the prefixed root. After normalizing it still maps to just the prefix.
    return listFiles( "" );
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#listFiles(java.lang.String)
   */
  public String[] listFiles( String sPath ) throws ShareAccessException {
    return _source.listFiles( usePrefix( sPath ) );
  }

  /**
   * Lists folders in share root.
   */
  public String[] listDirs() throws ShareAccessException {
    return listDirs( "" );
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#listDirs(java.lang.String)
   */
  public String[] listDirs( String sPath ) throws ShareAccessException {
    return _source.listDirs( usePrefix( sPath ) );
  }

  /**
   * Retrieves single file from share root.
   */
  public byte[] getFile( String sName ) throws ShareAccessException {
    return getFile("", sName);
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#getFile(java.lang.String, java.lang.String)
   */
  public byte[] getFile( String sPath, String sName ) throws ShareAccessException {
    return _source.getFile( usePrefix( sPath ), sName );
  }

  /**
   * Puts a single file into share root.
   */
  public void putFile( String sName, byte[] abFile ) throws ShareAccessException {
    putFile("", sName, abFile );
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#putFile(java.lang.String, java.lang.String, byte[])
   */
  public void putFile( String sPath, String sName, byte[] abFile ) throws ShareAccessException {
    _source.putFile( usePrefix( sPath ), sName, abFile );
  }

  /**
   * Deletes share root.
   */
  public void deletePath() throws ShareAccessException {
    deletePath( "" );
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#deletePath(java.lang.String)
   */
  public void deletePath( String sPath ) throws ShareAccessException {
    _source.deletePath( usePrefix( sPath ) );
  }

  /**
   * Deletes entry from share root.
   */
  public void deleteEntry( String sEntryName ) throws ShareAccessException {
    deleteEntry( "", sEntryName );
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#deleteEntry(java.lang.String, java.lang.String)
   */
  public void deleteEntry( String sPath, String sEntryName ) throws ShareAccessException {
    _source.deleteEntry( usePrefix( sPath ), sEntryName );
  }

  /**
   * Retrieves attributes of the entry in share root.
   */
  public ShareAttributes getEntryAttributes( String sEntryName ) throws ShareAccessException {
    return getEntryAttributes("", sEntryName);
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#getEntryAttributes(java.lang.String, java.lang.String)
   */
  public ShareAttributes getEntryAttributes( String sPath, String sEntryName ) throws ShareAccessException {
    return _source.getEntryAttributes( usePrefix( sPath ), sEntryName );
  }

  /**
   * Checks if share root can be edited.
   */
  public AsyncBoolResult isEditable( AsyncParams asyncParams ) throws ShareAccessException {
    return isEditable( "", asyncParams );
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#isEditable(java.lang.String, com.ellelia.xtest.common.async.AsyncParams)
   */
  public AsyncBoolResult isEditable( String sPath, AsyncParams asyncParams ) throws ShareAccessException {
    return _source.isEditable( usePrefix( sPath ), asyncParams );
  }
  
  /**
   * @see com.ellelia.xtest.share.api.IReadPropertiesShare#getProperties(java.lang.String)
   */
  public Properties getProperties( String sPath ) throws ShareAccessException {
	// A source without property support yields an empty Properties object rather than an error.
	if (_source instanceof IReadPropertiesShare)
	    return ((IReadPropertiesShare) _source).getProperties( usePrefix( sPath ) );
	else
		return new Properties();
  }

  /**
   * @see com.ellelia.xtest.share.api.IShare#close()
   */
  public void close() {
    // Closing is passed on to the source, so it also closes the shared instance a unique-shares
    // repository hands to other users.
    _source.close();
  }
  
  /**
   * @see com.ellelia.xtest.share.api.IShare#isClosed()
   */
  public boolean isClosed() {
    return _source.isClosed();
  }

  /**
   * Adds prefix (e.g. "/parentDir") to path (e.g. "/dir1").
   *
   * @param sPath the path in the share to work on e.g. "/dir1"
   * @return returns a path with prefix e.g. "/parentDir/dir1"
   */
  private String usePrefix( String sPath ) {
    // With the prefix "/parentDir/", the path "/dir1" becomes "dir1", giving "/parentDir/dir1".
    // With the prefix "/parentDir", "dir1" becomes "/dir1".
    sPath= SharingPathUtil.normalizePrefix( sPath, _sSeparator, !_bIsDirPrefix );
    return _sPrefix + sPath;
  }

  /**
   * Creates a share instance for given path prefix.
   *
   * @param repository repository to create share with given id
   * @param sShareId share id. The exact meaning identifier depends on concrete
   *                 repository implementation and may be an URL, path, etc.
   * @param sPathPrefix Path in share to work on.
   * @return returns PrefixedShare wrapping the share.
   * @throws ShareAccessException
   */
  public static PrefixedShare newShareForPath( ISharingRepository repository, String sShareId, String sPathPrefix ) throws ShareAccessException {
    // The share may be one cached in the repository and used by others; only the path view is new.
    IShare share= repository.getShare( sShareId );
    String sSeparator= repository.getPathSeparator();
    return prefixShare( share, sPathPrefix, sSeparator );
  }

  public static PrefixedShare prefixShare( IShare share, String sPathPrefix, String sSeparator ){
    // After normalizing, the prefix always ends with the separator, for example "a\\b" becomes
    // "/a/b/", so passed paths lose their leading separator.
    sPathPrefix= SharingPathUtil.normalizePath( sPathPrefix, sSeparator );
    return new PrefixedShare( share, sPathPrefix, sSeparator );
  }

}
