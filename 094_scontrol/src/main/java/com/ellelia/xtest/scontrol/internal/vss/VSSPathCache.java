/*
 * Keeps one process-wide cache from local paths to repository paths, sized with a capacity of 128
 * through CommonsCollectionsUtil.createLRUMap. Every key is lowercased on put, get and remove, so
 * lookups ignore case.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;

import java.util.Map;

/**
 * Provides simple lookup cache to accelerate local to repository path conversion process in VSS
 * SCM.
 * 
 * 
 */
public final class VSSPathCache
{

  /**
   * This is declared before MAX_CACHE_CAPACITY, yet the map still gets 128, because a static final
   * int with a constant initializer is a compile-time constant and is inlined.
   */
  static final VSSPathCache _INSTANCE = new VSSPathCache();
  private final Map _localPathToVssPathMap = CommonsCollectionsUtil.createLRUMap( MAX_CACHE_CAPACITY );
  private static final int MAX_CACHE_CAPACITY = 128;

  private VSSPathCache()
  {
  }

  public static VSSPathCache getInstance()
  {
    return _INSTANCE;
  }

  public void put( String sLocalPath, String sRepositoryPath )
  {
    _localPathToVssPathMap.put( sLocalPath.toLowerCase(), sRepositoryPath );
  }

  public void remove( String sLocalPath )
  {
    _localPathToVssPathMap.remove( sLocalPath.toLowerCase() );
  }

  public String get( String sLocalPath )
  {
    return (String)_localPathToVssPathMap.get( sLocalPath.toLowerCase() );
  }

  /**
   * Returns how many entries were dropped; for example, it returns 3 if three paths were cached.
   */
  public int clear()
  {
    int result = _localPathToVssPathMap.size();
    _localPathToVssPathMap.clear();
    return result;
  }
}
