package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which location files have coverage loaded, capping them at MAX_LOADED_FILES with LRU
 * eviction when cache cleaning is on.
 */
public class LoadedFiles {

  public static final int MAX_LOADED_FILES = 10;
  private final FilesCache _cache;
  private final CoverageStatisticsManager _manager;

  LoadedFiles( CoverageStatisticsManager manager ) {
    _cache = new FilesCache();
    _manager = manager;
  }

  /** Loads some files - if the boolean is set for the first time and then changed to true
   * it is possible, it has to unload some files.
   * @param locRefKeys all files that need to be loaded
   * @param bCleanCache if true, it means, always X last files will be loaded, the rest is thrown away;
   *                    if false, it means, every file that is loaded, will be in the cache;
   */
  void load( Collection<LocRefKey> locRefKeys, boolean bCleanCache ) {
    // The clean-cache mode and the protected key set must be set before adding, because adding can
    // trigger eviction through removeLRU.
    _cache.setCleanCache( bCleanCache, locRefKeys );
    Set<LocRefKey> toLoad = new HashSet<LocRefKey>();
    for( LocRefKey locRefKey : locRefKeys ) {
      if( !_cache.contains( locRefKey ) ) {
        toLoad.add( locRefKey );
      }
      // Every key is re-added, even if cached, so it becomes most recently used.
      _cache.add( locRefKey );
    }
    // Unload runs before load, so evicted data is dropped before new data arrives.
    Set<LocRefKey> toUnload = _cache.getLocationsToUnload();
    if( toUnload.size() > 0 ) {
      unload( toUnload );
    }
    if( toLoad.size() > 0 ) {
      load( toLoad );
    }
  }
  
  boolean contains( LocRefKey locRefKey ) {
    return _cache.contains( locRefKey );
  }

  boolean isEmpty() {
    return _cache.isEmpty();
  }

  /**
   * Drops the manager's data first, then forgets the cached keys.
   */
  void clear() {
    _manager.clearData();
    _cache.clear();
  }

  private void load( Collection<LocRefKey> locRefKeys ) {
    _manager.loadCoverage( locRefKeys );
  }

  private void unload( Collection<LocRefKey> locRefKeys ) {
    _manager.clearCoverageData( locRefKeys );
  }

  private class FilesCache implements CommonsCollectionsUtil.ILRURemover {

    private final Map _cacheMap;
    private final Set<LocRefKey> _unremovable = new HashSet<LocRefKey>();
    private final Set<LocRefKey> _toUnload = new HashSet<LocRefKey>();
    private boolean _bCleanCache = true;

    FilesCache() {
      // Values are always null; the map only records keys in LRU order.
      _cacheMap = CommonsCollectionsUtil.createLRUMap( MAX_LOADED_FILES, false, this );
    }

    boolean contains( LocRefKey locRefKey ) {
      return _cacheMap.containsKey( locRefKey );
    }

    void add( LocRefKey locRefKey ) {
      _cacheMap.put( locRefKey, null );
    }

    boolean isEmpty() {
      return _cacheMap.isEmpty();
    }

    void clear() {
      _cacheMap.clear();
    }

    /**
     * With cleaning on, the keys of the current request are protected from eviction; with it off,
     * nothing is protected and removeLRU never evicts, so the map may exceed MAX_LOADED_FILES.
     */
    void setCleanCache( boolean bCleanCache, Collection<LocRefKey> locRefKeys ) {
      _bCleanCache = bCleanCache;
      _unremovable.clear();
      if( this._bCleanCache ) {
        this._unremovable.addAll( locRefKeys );
      }
    }

    /**
     * Returns and resets the pending evictions, so each evicted key is unloaded only once.
     */
    Set<LocRefKey> getLocationsToUnload() {
      HashSet<LocRefKey> result = new HashSet<LocRefKey>();
      result.addAll( this._toUnload );
      this._toUnload.clear();
      return result;
    }

    /**
     * Called by the LRU map when it is full. Returning true lets it evict the key, which is then
     * queued for unloading; false keeps the entry.
     */
    public boolean removeLRU( Object key, Object value ) {
      if( !_bCleanCache ) return false;
      if( this._unremovable.contains( key ) ) {
        return false;
      }
      this._toUnload.add( (LocRefKey)key );
      return true;
    }
  }
}
