/*
 * Adapts a SimpleCache to ISuppressionCache by joining the normalized folder path, a marker and
 * the file name into one string key. Calls with the same path and name therefore reach the same
 * entry.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.cache.SimpleCache;

public class LocalSuppressionCache implements ISuppressionCache {

  /**
   * These markers sit between the path and the file name; deleteEntry removes both the FILE and
   * the PROP variant of a key.
   */
  private static final String _FILE = "///FILE///";
  private static final String _PROP = "///PROP///";
  private final SimpleCache _cache;

  public LocalSuppressionCache( final SimpleCache cache ) {
    _cache = cache;
  }

  public void cacheSuppressionsData( final String sPath, final String sKey, final byte[] aData ) {
    final String sNormalizedPath = PathUtil.normalizePath( sPath );
    _cache.setBinaryData( sNormalizedPath + _FILE + sKey, aData );
    // Each changing call ends with shutdown(true); reads do not call it.
    _cache.shutdown( true );
  }

  public byte[] getSuppressionsData( final String sPath, final String sKey ) {
    final String sNormalizedPath = PathUtil.normalizePath( sPath );
    return _cache.getBinaryData( sNormalizedPath + _FILE + sKey );
  }

  public void deletePath( final String sPath ) {
    final String sNormalizedPath = PathUtil.normalizePath( sPath );
    _cache.deleteAll( sNormalizedPath );
    _cache.shutdown( true );
  }

  public void deleteEntry( final String sPath, final String sKey ) {
    final String sNormalizedPath = PathUtil.normalizePath( sPath );
    _cache.delete( sNormalizedPath + _FILE + sKey );
    _cache.delete( sNormalizedPath + _PROP + sKey );
    _cache.shutdown( true );
  }
}
