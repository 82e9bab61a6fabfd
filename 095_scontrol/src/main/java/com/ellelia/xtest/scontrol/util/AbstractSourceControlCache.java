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
 * Encapsulates caching source control status of files to speed up activity.
 */
public abstract class AbstractSourceControlCache {

  /**
   * Shared by every cache instance, so a given normalized path maps to the same integer id across
   * all caches in the process; ids are never released.
   */
  private static final PathsCache PATHS = new PathsCache();

  /**
   * For extenders only.
   */
  protected AbstractSourceControlCache() {
    super();
  }

  /**
   * Calls {@link #addToCache(IRepositoryPath,Object)} for non-absolute paths,
   * and {@link #addToCache(File,Object)} for absolute paths.
   * 
   * @param sMixedPath Either a file system or repository path.
   * @param value Arbitrary object to save as the cache value.
   */
  public void addToCache( String sMixedPath, Object value ) {
    // Relative strings are treated as repository paths, absolute ones as local files; the same
    // split is used by getFromCache(String) so lookups find what was stored.
    final File file = new File( sMixedPath );
    if (!file.isAbsolute()) {
      addToCache( new RepositoryPath( sMixedPath ), value );
    }
    else {
      addToCache( file, value );
    }
  }

  /**
   * Calls {@link #put(com.ellelia.xtest.scontrol.util.AbstractSourceControlCache.CacheKey,
   * com.ellelia.xtest.scontrol.util.AbstractSourceControlCache.CacheItem) put(AbstractSourceControlCache.CacheKey,AbstractSourceControlCache.CacheItem)}
   * with a {@code CacheKey} with the specified {@code File}.
   * Overwrites any existing cache entry for the specified {@code File}.
   * 
   * @param file The physical file to cache the associated value.
   * @param value Arbitrary object to save as the cache value.
   */
  public void addToCache( File file, Object value ) {
    // A missing file has no lastModified or permissions to validate against, so nothing is stored
    // for it.
    if (!file.exists()) { // Don't cache is result of non-existing file
      return;
    }

    final CacheKey cacheKey = new CacheKey( file );
    final CacheItem cacheValue = new CacheItem( value, file );
    put( cacheKey, cacheValue );
  }

  /**
   * Calls {@link #put(com.ellelia.xtest.scontrol.util.AbstractSourceControlCache.CacheKey,
   * com.ellelia.xtest.scontrol.util.AbstractSourceControlCache.CacheItem) put(AbstractSourceControlCache.CacheKey,AbstractSourceControlCache.CacheItem)}
   * with a {@code CacheKey} with the specified {@code RepositoryPath}.
   * Overwrites any existing cache entry for the specified {@code IRepositoryPath}.
   * 
   * @param path The repository file to cache the associated value.
   * @param value Arbitrary object to save as the cache value.
   */
  public void addToCache( IRepositoryPath path, Object value ) {
    // Keyed by the external form, which CacheKey(String) lowercases on case-insensitive file
    // systems.
    final CacheKey cacheKey = new CacheKey( path.toExternalForm() );
    // A null file gives the item a zero lastModified, so repository entries never expire.
    final CacheItem cacheValue = new CacheItem( value, null );
    put( cacheKey, cacheValue );
  }

  /**
   * Calls {@link #getFromCache(IRepositoryPath)} for non-absolute paths,
   * and {@link #getFromCache(File)} for absolute paths.
   * 
   * @param sMixedPath Either a file system or repository path.
   * @return Cached value or {@code null}.
   */
  public Object getFromCache( String sMixedPath ) {
    final File file = new File( sMixedPath );
    if (!file.isAbsolute()) {
      return getFromCache( new RepositoryPath( sMixedPath ) );
    }
    else {
      return getFromCache( file );
    }
  }

  /**
   * Calls {@link #get(com.ellelia.xtest.scontrol.util.AbstractSourceControlCache.CacheKey) get(AbstractSourceControlCache.CacheKey)}
   * with a {@code CacheKey} with the specified {@code RepositoryPath}.
   * 
   * @param path The repository file path to lookup.
   * @return Cached value or {@code null}.
   */
  public Object getFromCache( IRepositoryPath path ) {
    final CacheKey cacheKey = new CacheKey( path.toExternalForm() );
    final CacheItem item = get( cacheKey );
    if (item == null) {
      return null;
    }
    return item.getValue();
  }

  /**
   * Calls {@link #get(com.ellelia.xtest.scontrol.util.AbstractSourceControlCache.CacheKey) get(AbstractSourceControlCache.CacheKey)}
   * with a {@code CacheKey} with the specified {@code File}.
   * If the {@code File} lastModified time is different than the cached item,
   * this invalidates the cache entry and returns {@code null}.
   * 
   * @param file The physical file path to lookup.
   * @return Cached value or {@code null}.
   */
  public Object getFromCache( File file ) {
    // Must normalize the same way as addToCache(File) or the lookup misses.
    final CacheKey key = new CacheKey( file );
    final CacheItem item = get( key );
    if (item == null) {
      return null;
    }
    if (!item.isExpired( file )) {
      return item.getValue();
    }
    // A stale entry is dropped on read, so the next lookup for this file returns null without
    // rechecking.
    remove( key );
    return null;
  }

  /**
   * Remove cached entry or entries for the specified path.
   * If {@code recursive} is true, then remove all matching entries
   * which start with the specified {@code localPath} parameter.
   * 
   * @param localPath A local filesystem path to remove.
   * @param recursive True to remove multiple cache entries which begin
   *          with the specified {@code localPath}.
   */
  public void removeEntry( String localPath, boolean recursive ) {
    final File file = new File( localPath );
    // A non-recursive request, or one naming a regular file, removes only the exact key.
    if (!recursive || file.isFile()) {
      final CacheKey key = new CacheKey( file );
      remove( key );
    }
    else {
      String sAbsolutePath = null;
      try {
        // Normalized like CacheKey(File) so the prefix comparison below matches stored key
        // strings.
        sAbsolutePath = PathUtil.caseInsensitiveFileSystem() ? file.getCanonicalPath().toLowerCase() : file.getCanonicalPath();
      }
      catch( IOException ioe ) {
        sAbsolutePath = PathUtil.caseInsensitiveFileSystem() ? file.getAbsolutePath().toLowerCase() : file.getAbsolutePath();
      }
      // Prefix matching is plain string comparison, so removing "/a/b" also removes "/a/bc".
      final Set<String> keySet = getKeys();
      for (final String path : keySet) {
        if (path.startsWith( sAbsolutePath )) {
          remove( new CacheKey( path ) );
        }
      }
    }
  }

  //
  // ABSTRACT METHODS
  //

  public abstract Set<String> getKeys();

  public abstract boolean isEmpty();

  public abstract void clear();

  public abstract int size();

  public abstract void dispose();

  protected abstract void put( CacheKey key, CacheItem item );

  protected abstract CacheItem get( CacheKey key );

  protected abstract void remove( CacheKey key );

  /**
   * Resolves key ids back to their normalized path strings through the shared PATHS table.
   */
  protected static Set<String> getPaths( Set<CacheKey> keys ) {
    final Set<Integer> ids = new HashSet<Integer>();
    for (final CacheKey key : keys) {
      ids.add( key.getPathId() );
    }
    return PATHS.getPaths( ids );
  }

  /**
   * Identifier for single unique path in {@link AbstractSourceControlCache}.
   */
  protected final static class CacheKey implements Serializable {

    private static final long serialVersionUID = 999543753643327376L;
    /**
     * Equality and hashing use only this id, which is valid only within the PathsCache of the
     * current process.
     */
    private final Integer _pathId;

    /**
     * Constructor.
     * 
     * @param file The file get canonical path value from for the unique id.
     */
    CacheKey( File file ) {
      String sNormalizedPath;
      try {
        // On case-insensitive file systems the path is lowercased so differently cased spellings
        // share one key.
        sNormalizedPath = PathUtil.caseInsensitiveFileSystem() ? file.getCanonicalPath().toLowerCase() : file.getCanonicalPath();
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
        // Falls back to the absolute path, so the key may differ from the canonical one if
        // resolution failed.
        sNormalizedPath = PathUtil.caseInsensitiveFileSystem() ? file.getAbsolutePath().toLowerCase() : file.getAbsolutePath();
      }
      _pathId = PATHS.getId( sNormalizedPath );
    }

    /**
     * Constructor.
     * 
     * @param sPath The path string to use as the unique id.
     */
    CacheKey( String sPath ) {
      // Strings are assumed already normalized; only case is folded here.
      sPath = PathUtil.caseInsensitiveFileSystem() ? sPath.toLowerCase() : sPath;
      _pathId = PATHS.getId( sPath );
    }

    @Override
    public boolean equals( Object object ) {
      if (!(object instanceof CacheKey)) {
        return false;
      }
      final CacheKey key = (CacheKey)object;
      return key._pathId.equals( _pathId );
    }

    @Override
    public int hashCode() {
      return _pathId.hashCode();
    }

    Integer getPathId() {
      return _pathId;
    }
  }

  /**
   * Associated per-file information.
   */
  protected final static class CacheItem implements Serializable {

    private static final long serialVersionUID = 1973255435388540370L;
    private final Object _value;
    private final int _flags;
    final long _lastModified;

    /**
     * Constructor.
     * For files which exist on local filesystem save lastModified
     * and permissions to determine if the associated cache value is valid.
     * 
     * @param value Arbitrary object to associate with the file.
     * @param file The local file to check for lastModified and permissions.
     */
    public CacheItem( Object value, File file ){
      _value = value;
      // Zero marks a non-local item, which isExpired treats as never expiring.
      _lastModified = isLocalFile( file ) ? file.lastModified() : 0;
      _flags = calculateFlags( file );
    }

    private static int calculateFlags( File file ) {
      if (!isLocalFile( file )) {
        return 0; // use zero for non-file repository items
      }
      // Bit 0 is writable and bit 1 readable, e.g. a read-only readable file gives 2 and a
      // writable readable one gives 3.
      return (0
              + (file.canWrite() ? (1 << 0) : 0) + (file.canRead() ? (1 << 1) : 0));

    }

    boolean isExpired( File file ) {
      if (_lastModified == 0) {
        // Repository paths and items without a known modification time never expire.
        return false;
      }
      boolean bExists = file.exists();
      if (!bExists) {
        Logger.getLogger().warn( "File not exists: " + file.getAbsolutePath() );
      }
      // Any change in existence, timestamp or read/write permission invalidates the entry.
      if (!bExists || _lastModified != file.lastModified() || _flags != calculateFlags( file )) {
        return true;
      }
      else {
        return false;
      }
    }

    public Object getValue() {
      return _value;
    }

    private static boolean isLocalFile( File file ) {
      if(file != null && file.isAbsolute()){
        return true;
      }
      return false;
    }

    @Override
    public String toString() {
      return _value != null ? _value.toString() : "null";
    }
  }
  //
  // INNER CLASSES
  //

  /**
   * Identifer for unique path in cache.
   */
  private final static class PathsCache {
    private final Map<String, Integer> _pathsIds = new HashMap<String, Integer>();
    /**
     * Ids start at 1 and only grow; each new distinct path takes the next one.
     */
    private int _nextId = 1;

    public synchronized Integer getId( String path ) {
      Integer result = _pathsIds.get( path );
      if (result == null) {
        // Done under the instance lock so two threads never give one path two ids.
        result = _nextId;
        _nextId++;
        _pathsIds.put( path, result );
      }
      return result;
    }

    private synchronized Set<String> getPaths( Set<Integer> ids ) {
      Set<String> result = new HashSet<String>();
      // Linear scan over every path ever registered, because the map is indexed by path, not id.
      for (Map.Entry<String, Integer> entry : _pathsIds.entrySet()) {
        if (ids.contains( entry.getValue() )) {
          result.add( entry.getKey() );
        }
      }
      return result;
    }
  }

}
