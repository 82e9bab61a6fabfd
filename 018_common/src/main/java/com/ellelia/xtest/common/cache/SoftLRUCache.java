package com.ellelia.xtest.common.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Soft map - cache wrapper for soft references. Stores values in two maps - one for
 * hard references (soft references are fired if reach max size) and one for
 * soft references (removes reference if value reach max size or value is no longer reachable).
 * </p>
 * <p>
 * Provides implementation of LRU cache.
 * </p>
 */
public class SoftLRUCache<K,V>
{
  /**
   * Soft values land here when evicted from the hard map; once the collector clears one, its
   * SoftValue is enqueued so processQueue can drop the map entry keyed by SoftValue.key.
   */
  private final ReferenceQueue<V> _refQueue;
  private final Map<K,V>          _hardMap;
  protected final Map<K,SoftValue> _softMap;
  private int               _softMapMaxSize;
  private int               _hardMapMaxSize;
  private int               _grarbageCollectedRefsCount;
  private int               _trimmedRefsCount;
  private int               _replacedRefsCount;
  private int               _removedRefsCount;

  /**
   * Creates new, thread safe, soft map.
   * @param hardMaxSize Maximum size of hard reference map.
   * @param softMaxSize Maximum size of soft reference map.
   */
  public SoftLRUCache( final int hardMaxSize, final int softMaxSize )
  {
    _refQueue = new ReferenceQueue<V>();
    // Access order (third argument true) makes iteration run from least to most recently used,
    // which both removeEldestEntry and shrink rely on to drop the oldest entries first.
    _softMap = new LinkedHashMap<K,SoftValue>( 16, .75f, true )
    {
      private static final long serialVersionUID = -2202824054647964294L;

      @Override
      protected boolean removeEldestEntry( Map.Entry<K,SoftValue> eldest )
      {
        // Called by put after insertion, so the map can hold softMaxSize entries; with softMaxSize
        // of 0 every demoted value is dropped at once and counted as trimmed.
        boolean rem = size() > softMaxSize;
        if (rem) {
          _trimmedRefsCount++;
        }
        return rem;        
      }
    };
    _hardMap = new LinkedHashMap<K,V>( 500, .75f, true )
    {
      private static final long serialVersionUID = -2202824054647964293L;

      @Override
      protected boolean removeEldestEntry( Map.Entry<K,V> eldest )
      {
        // Eviction from the hard map is a demotion: the eldest value is wrapped in a SoftValue and
        // moved to the soft map rather than discarded.
        boolean rem = size() > hardMaxSize;
        if (rem) {
          final K key = eldest.getKey();
          // This put can itself trim the soft map's eldest entry, so one hard insert may both
          // demote and trim.
          _softMap.put( key, new SoftValue( key, eldest.getValue(), _refQueue ) );
          _softMapMaxSize = Math.max( _softMapMaxSize, _softMap.size() );
        }
        return rem;
      }
    };
  }

  /**
   * Retrieves element from cache.
   * @param id Element id.
   * @return Element value; null if not found.
   */
  public synchronized V getValue( K id )
  {
    // Stale soft entries are purged first so a collected value is not looked up below.
    processQueue();
    V val = _hardMap.get( id );
    if (val == null) {
      // Check if soft reference exists
      SoftValue soft = _softMap.remove( id );
      if (soft == null) {
        return null;
      } else {
        val = soft.get();
        if (val != null) { // put in strong map
          // Promotion may push the hard map over its limit and demote another entry into the soft
          // map.
          _hardMap.put( soft.key, val );
        }
      }
    }
    return val;
  }

  /**
   * Removes soft map entries whose values have been garbage collected.
   */
  public synchronized void processQueue()
  {
    SoftValue sv;
    while ((sv = (SoftValue)_refQueue.poll()) != null) {
        _softMap.remove( sv.key ); // filter whose SoftValues has been collected
        _grarbageCollectedRefsCount++;
      }
  }

  /**
   * Updates element in cache.
   * @param id Key.
   * @param value Value that should be stored in cache.
   */
  public synchronized void updateValue( K id, V value )
  {
    // clear gc keys
    processQueue();
    // Any soft copy is dropped first so the key never sits in both maps after the update.
    if ( _softMap.remove( id ) != null ) {
      // remove - it was gargage collected or move to hard storage
      if ( value == null ) {
        _removedRefsCount++;
      } else {
        _replacedRefsCount++; 
      }
    }
    // A null value means remove; a key present in both maps counts as removed twice.
    if (value == null) {
      if ( _hardMap.remove( id ) != null ) {
        _removedRefsCount++;
      }
    } else {
      if ( _hardMap.put( id, value ) != null ) {
        _replacedRefsCount++; 
      }
    }
    _hardMapMaxSize = Math.max( _hardMapMaxSize, _hardMap.size() );
  }

  /**
   * Clear cache.
   */
  public synchronized void clear()
  {
    _softMap.clear();
    _hardMap.clear();
    // Clearing the maps does not drain references already enqueued, so this empties the queue and
    // counts them as collected.
    processQueue();
  }
  
  /**
   * Shrink cache size to max allowed size by removing least recently used elements.
   * @param size Allowed size which shouldn't be exceeded. 
   */
  public synchronized void shrink( int size )
  {
    // The same limit is applied to each map separately, so up to twice size entries may remain.
    if (_softMap.size() > size) {
      Iterator<Map.Entry<K,SoftValue>> iter = _softMap.entrySet().iterator();
      while (_softMap.size() > size && iter.hasNext())  {
        iter.next();
        iter.remove();
      }
    }
    if (_hardMap.size() > size) {
      Iterator<Map.Entry<K,V>> iter = _hardMap.entrySet().iterator();
      while (_hardMap.size() > size && iter.hasNext())  {
        iter.next();
        iter.remove();
      }
    }
    processQueue();
  }

  /**
   * Returns size of soft references.
   */
  public int getSoftSize()
  {
    return _softMap.size();
  }

  /**
   * Returns maximum size of soft reference map.
   */
  public int getMaxGrowSoftSize()
  {
    return _softMapMaxSize;
  }
  
  /**
   * Returns size of hard references.
   */
  public int getHardSize()
  {
    return _hardMap.size();
  }
  
  /**
   * Returns maximum size of hard reference map. 
   */
  public int getMaxGrowHardSize()
  {
    return _hardMapMaxSize;
  }

  /**
   * Returns number of references that were garbage collected. 
   */
  public int getGrarbageCollectedRefs()
  {
    return _grarbageCollectedRefsCount;
  }
  
  /**
   * Returns number of references that were trimmed because cache has reach max allowed size. 
   */
  public int getTrimmedRefs()
  {
    return _trimmedRefsCount;
  }
  
  /**
   * Returns number of references that were replacedd by update method.
   */
  public int getReplacedRefs()
  {
    return _replacedRefsCount;
  }
  
  public int getRemovedRefs()
  {
    return _removedRefsCount;
  }

  /**
   * Keeps the key alongside the reference because once the collector clears it, the value is gone
   * and the key is needed to find the map entry.
   */
  protected class SoftValue extends SoftReference<V>
  {
    public final K key;

    public SoftValue( K key, V value, ReferenceQueue<V> queue )
    {
      super( value, queue );
      this.key = key;
    }
  }
}
