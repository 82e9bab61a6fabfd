/*
 * Caches arbitrary values under either local file paths or repository paths, turning each path
 * string into a small integer id through one static id table shared by every cache instance.
 * String entry points pick the branch by checking whether the string is an absolute file path:
 * absolute strings are handled as files, anything else as a repository path. File entries remember
 * the file's modification time and its read/write flags, and a lookup that finds either changed
 * drops the entry and returns null. Repository-path entries are never checked. Subclasses supply
 * the storage through put, get, remove and getKeys.
 */
package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Source control cache that can use file modification date to check entry's validity.
 * <p>
 * Allows to add {@link IRepositoryPath} to the cache that always gains access to entries and never
 * checks for modifications.
 */
abstract public class AbstractSourceControlCache {

  /**
   * Shared by every subclass and instance; no method removes ids, so it holds every distinct path
   * ever used as a key.
   */
  private final static PathsCache PATHS = new PathsCache();

  protected AbstractSourceControlCache() {}

  /**
   * For example, "/work/a.txt" on Unix is absolute and goes to the File overload, while
   * "trunk/a.txt" is treated as a repository path.
   */
  public void addToCache( String sMixedPath, Object value ) {
    File file = new File( sMixedPath );
    if( !file.isAbsolute() ) {
      addToCache( new RepositoryPath( sMixedPath ), value );
    }
    else {
      addToCache( file, value );
    }
  }

  public void addToCache( File file, Object value ) {
    // Missing files are not cached, so a later getFromCache for them returns null.
    if( !file.exists() ) {
      return;
    }

    CacheKey cacheKey = new CacheKey( file );
    // The item snapshots the file's modification time and permission flags at the moment of
    // insertion.
    CacheItem cacheValue = new CacheItem( value, file );
    put( cacheKey, cacheValue );
  }

  public void addToCache( IRepositoryPath path, Object value ) {
    CacheKey cacheKey = new CacheKey( path.toExternalForm() );
    // A null file gives the item a zero modification time, which makes this entry never expire.
    CacheItem cacheValue = new CacheItem( value, null );
    put( cacheKey, cacheValue );
  }

  public Object getFromCache( String sMixedPath ) {
    File file = new File( sMixedPath );
    if( !file.isAbsolute() ) {
      return getFromCache( new RepositoryPath( sMixedPath ) );
    }
    else {
      return getFromCache( file );
    }
  }

  public Object getFromCache( IRepositoryPath path ) {
    CacheKey cacheKey = new CacheKey( path.toExternalForm() );
    CacheItem item = get( cacheKey );
    return item == null ? null : item.getValue();
  }

  public Object getFromCache( File file ) {
    // Normalized the same way as in addToCache(File), so the same canonical path maps to the same
    // id and finds the stored item.
    CacheKey key = new CacheKey( file );
    CacheItem item = get( key );
    if( item == null ) {
      return null;
    }
    if( !item.isExpired( file ) ) {
      return item.getValue();
    }
    else {
      // The stale entry is dropped so later lookups do not keep comparing against an outdated
      // snapshot.
      remove( key );
      return null;
    }

  }

  /**
   * Remove cache entries for the given path or it's subresources.
   * 
   * @param sLocalPath
   * @param bResursive if <code>true</code> and <code>path</code> points to a directory then cache
   *          entries for that local path and all it's subdirectories will be removed.
   */
  public void removeEntry( String sLocalPath, boolean bResursive ) {
    File file = new File( sLocalPath );
    // A path that does not exist is not a regular file, so with bResursive true it goes to the
    // prefix branch below.
    if( !bResursive || file.isFile() ) {
      CacheKey key = new CacheKey( file );
      remove( key );
    }
    else {
      String sAbsolutePath = null;
      try {

        // Normalized exactly like CacheKey(File) so the prefix comparison runs against strings in
        // the same form as the stored key paths.
        sAbsolutePath = PathUtil.caseInsensitiveFileSystem()
                                                             ? file.getCanonicalPath().toLowerCase()
                                                             : file.getCanonicalPath();
      }
      catch( IOException e ) {
        sAbsolutePath = PathUtil.caseInsensitiveFileSystem()
                                                             ? file.getAbsolutePath().toLowerCase()
                                                             : file.getAbsolutePath();
      }
      Set<String> keySet = getKeys();
      for( String path : keySet ) {
        if( path.startsWith( sAbsolutePath ) ) {
          // The path is already normalized, so the String constructor looks it up in the id table
          // and returns the existing id rather than a new one.
          remove( new CacheKey( path ) );
        }
      }
    }
  }

  abstract public Set<String> getKeys();

  abstract public boolean isEmpty();

  abstract public void clear();

  abstract public int size();

  abstract public void dispose();

  abstract protected void put( CacheKey key, CacheItem item );

  abstract protected CacheItem get( CacheKey key );

  abstract protected void remove( CacheKey key );

  /**
   * Maps keys back to their path strings by scanning the whole id table, so the cost grows with
   * all paths ever interned.
   */
  protected static Set<String> getPaths( Set<CacheKey> keys ) {
    Set<Integer> ids = new HashSet<Integer>();
    for( CacheKey key : keys ) {
      ids.add( key.getPathId() );
    }
    return PATHS.getPaths( ids );
  }

  ////////////////////////////////
  // Internal classes

  public static final class CacheKey implements Serializable {

    ////////////////////////////////
    // Fields

    private static final long serialVersionUID = 1L;

    /**
     * Internal path id saved instead of path for memory optimization.
     */
    private final Integer _pathId;

    ////////////////////////////////
    // Constructor

    CacheKey( File file ) {
      String sNormalizedPath;
      try {
        // On a case-insensitive file system "C:\Foo" and "c:\foo" lower-case to the same string
        // and therefore share one id.
        sNormalizedPath = PathUtil.caseInsensitiveFileSystem()
                                                              ? file.getCanonicalPath().toLowerCase()
                                                              : file.getCanonicalPath();
      }
      catch( Throwable e ) {
        // Any failure of canonicalization falls back to the absolute path, which keeps symbolic
        // links and ".." segments unresolved.
        Logger.getLogger().warn( e );
        sNormalizedPath = PathUtil.caseInsensitiveFileSystem()
                                                              ? file.getAbsolutePath().toLowerCase()
                                                              : file.getAbsolutePath();
      }

      _pathId = PATHS.getId( sNormalizedPath );
    }

    CacheKey( String sPath ) {
      // String keys are only lower-cased when needed, never canonicalized.
      sPath = PathUtil.caseInsensitiveFileSystem()
                                                   ? sPath.toLowerCase()
                                                   : sPath;
      _pathId = PATHS.getId( sPath );
    }

    ////////////////////////////////
    // Public operations

    public boolean equals( Object object ) {
      if( !( object instanceof CacheKey ) ) {
        return false;
      }
      CacheKey key = (CacheKey)object;
      // Equality and hashing rely only on the interned id, which is equal for equal normalized
      // paths.
      return key._pathId.equals( _pathId );
    }

    public int hashCode() {
      return _pathId.hashCode();
    }

    Integer getPathId() {
      return _pathId;
    }
  }

  public static final class CacheItem implements Serializable {

    ////////////////////////////////
    // Fields

    private static final long serialVersionUID = 1L;

    private final Object _value;
    private final int _flags;
    final long _lastModified;

    ////////////////////////////////
    // Constructor

    /**
     * @param value Cached value.
     * @param file File to get the last modification date from. It can be null.
     */
    public CacheItem( Object value, File file ) {
      _value = value;
      // A null or relative file stores zero, the marker isExpired treats as never expiring.
      _lastModified = isLocalFile( file )
                                         ? file.lastModified()
                                         : 0L;
      _flags = CacheItem.calculateFlags( file );
    }

    ////////////////////////////////
    // Private operations

    private static int calculateFlags( File file ) {
      if( !CacheItem.isLocalFile( file ) ) {
        return 0;
      }
      // Write adds 1 and read adds 2, so a readable, writable file gives 3 and a read-only one
      // gives 2.
      return (file.canWrite()
                              ? 1
                              : 0)
             + (file.canRead()
                               ? 2
                               : 0);
    }

    ////////////////////////////////
    // Package operations

    boolean isExpired( File file ) {
      // A local file whose lastModified reported zero at insertion also lands here and is never
      // rechecked.
      if( _lastModified == 0L ) {
        return false; // Never expired.
      }
      boolean bExists = file.exists();
      if( !bExists ) {
        Logger.getLogger().warn( "File not exists: " + file.getAbsolutePath() );
      }

      // Expired when the file is gone, its time changed, or its permissions changed; for example
      // making a file read-only turns flags 3 into 2.
      return !bExists || (_lastModified != file.lastModified()) || _flags != CacheItem.calculateFlags( file );
    }

    public Object getValue() {
      return _value;
    }

    ////////////////////////////////
    // Private operations

    private static boolean isLocalFile( File file ) {
      if( file == null || !file.isAbsolute() ) {
        return false;
      }
      return true;
    }

    public String toString() {
      return _value != null
                            ? _value.toString()
                            : "null";
    }

  }

  private static final class PathsCache {

    ///////////////////////////////////
    // Fields

    private final Map<String, Integer> _pathsIds = new HashMap<String, Integer>();
    /**
     * Ids start at 1 and grow by one for each new path.
     */
    private int _nextId = 1;

    ////////////////////////////////
    // Public operations

    public synchronized Integer getId( String path ) {
      // Synchronized so concurrent lookups of the same new path cannot hand out two different ids.
      Integer result = _pathsIds.get( path );
      if( result == null ) {
        result = _nextId;
        _nextId++;
        _pathsIds.put( path, result );
      }
      return result;
    }

    ////////////////////////////////
    // Private operations

    private synchronized Set<String> getPaths( Set<Integer> ids ) {
      Set<String> result = new HashSet<String>();

      for( Map.Entry<String, Integer> entry : _pathsIds.entrySet() ) {
        if( ids.contains( entry.getValue() ) ) {
          result.add( entry.getKey() );
        }
      }

      return result;
    }

  }

}
