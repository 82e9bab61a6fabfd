/*
 * Keeps the coverage data of at most MAX_LOADED_FILES location keys loaded at a time, tracking the
 * keys in the LRU map of FilesCache. load adds the requested keys to that map, and keys the map
 * evicts are queued by removeLRU. The queued keys are unloaded through the
 * CoverageStatisticsManager, and only then are the newly requested keys loaded. Whether eviction
 * may happen at all is set for each call by canCleanPreviouslyLoaded.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CoverageLocationsLoader
{
  private final FilesCache _cache = new FilesCache();
  private final CoverageStatisticsManager _manager;
  private int _lastSize = 0;

  CoverageLocationsLoader(CoverageStatisticsManager manager)
  {
    _manager = manager;
  }

  void load( Collection<LocRefKey > locRefKeys, boolean canCleanPreviouslyLoaded )
  {
    // Must come before the adds below, so removeLRU already treats this request's keys as
    // unremovable.
    _cache.setCleanCacheAllowed( canCleanPreviouslyLoaded, locRefKeys );

    Set<LocRefKey> toLoad = new HashSet<LocRefKey>();
    for(LocRefKey locRefKey : locRefKeys)
    {
      if( !_cache.contains( locRefKey ) )
      {
        toLoad.add( locRefKey );
      }
      // Keys already cached are put again too, which refreshes their place in the LRU order.
      _cache.add( locRefKey );
    }
    
    // When cleaning is allowed, every requested key is unremovable, so evicted keys come from
    // earlier requests and never overlap toLoad.
    Set<LocRefKey> toUnload = _cache.getLocationsToUnload();
    if(toUnload.size() > 0)
    {
      unload(toUnload);
    }    

    if( toLoad.size() > 0 )
    {
      load( toLoad );
    }
    
    int size = _cache._cacheMap.size();
    // Logs only when the cache size differs from the previous call.
    if(size != _lastSize)
    {
      _lastSize = size;
      Logger.getLogger().info("Coverage files loaded in cache: " + size);
    }
  }

  boolean isEmpty()
  {
    return _cache.isEmpty();
  }

  void clear()
  {
    _manager.clearData();
    _cache.clear();
  }

  private void load( Collection<LocRefKey> locRefKeys )
  {      
    _manager.loadCoverage( locRefKeys );
  }
  
  private void unload(Collection<LocRefKey> locRefKeys)
  {
    _manager.clearCoverageData( locRefKeys );    
  }
  
  private static class FilesCache implements CommonsCollectionsUtil.ILRURemover
  {
    private final Map _cacheMap; 
    private final Set<LocRefKey> _unremovable = new HashSet<>();
    private final Set<LocRefKey> _toUnload = new HashSet<>();
    
    private boolean _bCleanCacheAllowed = true;
    
    FilesCache()
    {
      _cacheMap = CommonsCollectionsUtil.createLRUMap( MAX_LOADED_FILES, false, this );
    }

    boolean contains(LocRefKey locRefKey)
    {
      return _cacheMap.containsKey( locRefKey );
    }
    
    void add(LocRefKey locRefKey)
    {
      _cacheMap.put( locRefKey, null );
    }

    boolean isEmpty()
    {
      return _cacheMap.isEmpty();
    }

    void clear()
    {
      _cacheMap.clear();
    }

    void setCleanCacheAllowed( boolean bCleanCacheAllowed, Collection<LocRefKey> locRefKeys )
    {
      // When cleaning is not allowed, the unremovable set stays empty because removeLRU refuses
      // every eviction anyway.
      _bCleanCacheAllowed = bCleanCacheAllowed;
      _unremovable.clear();
      if(_bCleanCacheAllowed)
      {
        _unremovable.addAll(locRefKeys);
      }
    }

    Set<LocRefKey> getLocationsToUnload()
    {
      HashSet<LocRefKey> result = new HashSet<>();
      result.addAll( _toUnload );
      _toUnload.clear();
      return result;
    }

    @Override
    /**
     *
     * Returns false when given location is required by ongoing session.
     */
    public boolean removeLRU( Object key, Object value )
    {
      if( !_bCleanCacheAllowed )
      {
        return false;
      }
      else if( _unremovable.contains( key ) )
      {
        return false;
      }

      _toUnload.add( (LocRefKey)key );
      return true;
    }
  }

  private static final String COVERAGE_MEM_FILES_LIMIT = "parasoft.coverage.mem.files.limit"; //$NON-NLS-1$
  private static final String DEFAULT_COVERAGE_MEM_FILES_LIMIT = "10"; //$NON-NLS-1$
  /**
   * Read once at class initialization from the system property, defaulting to 10; a value that is
   * not an integer makes Integer.valueOf throw.
   */
  private static final int MAX_LOADED_FILES = Integer.valueOf( System.getProperty( COVERAGE_MEM_FILES_LIMIT, DEFAULT_COVERAGE_MEM_FILES_LIMIT ) );
}
