/*
 * Keeps source control cache entries in memory. The inherited cache logic stores and reads entries
 * through put, get and remove, which go to one synchronized map chosen at construction: either a
 * plain hash map or an LRU map built with the given size. Dispose just empties that map.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SourceControlMemoryCache extends AbstractSourceControlCache {

   private final Map<CacheKey, CacheItem> _cacheMap;

   /**
    * Constructor.
    */
   public SourceControlMemoryCache() {
      // Uses an unbounded hash map, so the size argument of zero goes unused.
      this( false, 0 );
   }

   /**
    * Full constructor.
    * 
    * @param bUseLRU <code>true</code> to use LRU map, <code>false</code> to use
    * a regular
    * {@link HashMap}.
    * @param maxSize The maximum size of the map.
    */
   public SourceControlMemoryCache( boolean bUseLRU, int maxSize ) {
      if( bUseLRU ) {
         // maxSize is passed on only in this branch.
         _cacheMap = synchronizedMap( CommonsCollectionsUtil.createLRUMap( maxSize ) );
      } else {
         _cacheMap = synchronizedMap( new HashMap<CacheKey, CacheItem>() );
      }
   }

   private static Map<CacheKey, CacheItem> synchronizedMap( Map<CacheKey, CacheItem> base ) {
      return Collections.synchronizedMap( base );
   }

   @Override
   public void dispose() {
      clear();
   }

   @Override
   public boolean isEmpty() {
      return _cacheMap.isEmpty();
   }

   @Override
   public void clear() {
      _cacheMap.clear();
   }

   @Override
   public int size() {
      return _cacheMap.size();
   }

   @Override
   protected void put( CacheKey key, CacheItem value ) {
      _cacheMap.put( key, value );
   }

   @Override
   protected CacheItem get( CacheKey key ) {
      return _cacheMap.get( key );
   }

   @Override
   protected void remove( CacheKey key ) {
      _cacheMap.remove( key );
   }

   @SuppressWarnings( "unchecked" )
   @Override
   public Set<String> getKeys() {
      Set<CacheKey> keys = _cacheMap.keySet();
      // The key set is a live view of the map, so walking it while other threads write must hold
      // the map's own lock.
      synchronized( _cacheMap ) {
         return getPaths( keys );
      }
   }

}
