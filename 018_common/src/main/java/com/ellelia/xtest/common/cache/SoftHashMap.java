package com.ellelia.xtest.common.cache;

import com.ellelia.xtest.common.USystem;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The <code>SoftHashMap</code> class is designed to correct a memory leak possibility where 
 * <code>HashMap</code> instances can retain a large number of objects 
 * indefinitely. This class instead uses Java references to hold onto the 
 * objects the map contains, allowing the garbage collector to reclaim those
 * objects when the corresponding Java KeyValue pairs are no longer used or referenced.
 * <p>
 * This implementation places a <code>SoftReference</code> to the object instead of the
 * object itself such that the JVM is able to reclaim their memory when needed.
 * In order to keep a number of recently accessed objects in memory 
 * (to avoid GC thrash) a hard reference is retained to every accessed value. When 
 * the count of hard references exceeds the hard size of the cache the
 * oldest hard reference is released and the stored value will be 
 * released for garbage collection if no other hard references exists to the underlying
 * object.  In this way the JVM will reclaim memory when necessary, not OOM,
 * but remain performant for the recently used objects.
 * <p>
 * It is responsibility of client to maintain sufficient size of cache by set appropriate cache sizes
 * {@link #SoftHashMap(int, int)}.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

  private static final String DISABLE_SOFT_HASH_MAP_OPTIMIZATION = "DISABLE_SOFT_HASH_MAP_OPTIMIZATION"; //$NON-NLS-1$
  /**
   * Read once per class load; setting it keeps the hard size fixed instead of scaling with free
   * heap.
   */
  private static boolean _disableOptimization = USystem.isPropOrEnv( DISABLE_SOFT_HASH_MAP_OPTIMIZATION );

  /** The internal HashMap that will hold the SoftReference. */
  private final Map<K, SoftValue<V, K>>  _referencesMap;

  private int                           _initialHardSize;
  private int                           _hardSize;

  /** The FIFO list of hard references, order of last access. */
  private final Queue<V>                _strongReferences;

  /** Reference queue for cleared SoftReference objects. */
  private final ReferenceQueue<? super V>   _clearedReferencesQueue;
  
  private boolean                       _disableOptimizationOverride;

  private static final int              HARD_SIZE = 100;

  private static final int              SOFT_SIZE = 1000;

  private static final int              DEFAULT_INITIAL_CAPACITY  = 16;

  private static final float            DEFAULT_LOAD_FACTOR       = 0.75000000f;


  /**
   * Constructs a new <code>SoftHashMap</code> with the default hard size <code>100</code> and soft size <code>1000</code>.
    */
  public SoftHashMap() {

    this( HARD_SIZE, SOFT_SIZE );
  }


  /**
   * Constructs a new, empty <code>SoftHashMap</code> with the specified hard and soft sizes.
   * A cache limited by capacity gives a chance to reclaim objects not kept on hard references by GC
   * 
   * @param hardSize minimal number of most recent (often accessed) values always hard referenced (protection against GC)
   * @param softSize maximum number of all cached entries holds using soft references (capacity limit)
   */
  public SoftHashMap( int hardSize, int softSize ) {

    // Negative hard sizes become 0, meaning no value stays strongly held.
    _hardSize = Math.max( 0, hardSize );
    _initialHardSize = _hardSize;
    _clearedReferencesQueue = new ReferenceQueue<V>();
    _referencesMap = createReferencesMap( softSize );
    _strongReferences = new LinkedList<V>();
  }
  
  protected void setDisableHardReferencesOptimization( boolean trueIfDisable ) {
    
    _disableOptimizationOverride = trueIfDisable;
    if( _disableOptimizationOverride ) {
      _hardSize = _initialHardSize;
    }
  }
  
  protected int getHardSize() {
    // Counts queued strong references, which may hold the same value several times.
    return _strongReferences.size();
  }

  @Override
  public V get( Object key ) {

    processQueue();
    V result = null;
    // We get the SoftReference represented by that key
    SoftValue<V, K> value = _referencesMap.get( key );
    if( value != null ) {
      result = value.get();
      if( result == null ) {
        // If the SoftReference has been cleared, the internal map doesn't contain valid entry for that key anymore
        // so make the map doesn't contain the invalid (key, SoftReference) mapping
        _referencesMap.remove( key );
      } else {
        // We accessed the key, so we add it to the FIFO
        addToStrongReferences( result );
      }
    }
    return result;
  }

  private void addToStrongReferences( V result ) {

    // Each access appends again, so a value read often can fill several slots of the queue.
    _strongReferences.add( result );
    trimStrongReferencesIfNecessary();    
  }

  private void trimStrongReferencesIfNecessary() {

    if( !_disableOptimization && !_disableOptimizationOverride ) {
      adjustStrongReferencesSize();
    }
    // Remove least recently accessed items from the strong reference Queue
    while( _strongReferences.size() > _hardSize ) {
      _strongReferences.poll();
    }
  }

  private void adjustStrongReferencesSize() {

    // Available memory is in bytes
    double MB = 1024.0 * 1024;
    long maxHeapSize = Runtime.getRuntime().maxMemory();
    long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    long availableMemory = maxHeapSize - usedMemory;
    int prevHardSize = _hardSize;
    // Adjust limits based on how much memory we have left
    if( availableMemory < 100 * MB ) {
      _hardSize = _initialHardSize / 16 > 1 ? _initialHardSize / 16 : 1;
    } else if( availableMemory < 200 * MB ) {
      _hardSize = _initialHardSize / 8 > 1 ? _initialHardSize / 8 : 1;
    } else if( availableMemory < 300 * MB ) {
      _hardSize = _initialHardSize / 4 > 1 ? _initialHardSize / 4 : 1;
    } else if( availableMemory < 400 * MB ) {
      _hardSize = _initialHardSize / 2 > 1 ? _initialHardSize / 2 : 1;
    } else {
      _hardSize = _initialHardSize;
    }
    if( _hardSize != prevHardSize ) {
      if( _hardSize == _initialHardSize ) {
        Logger.getLogger().debug( "Reserved size changed from " + prevHardSize + " to initial " + _hardSize );
      } else {
        Logger.getLogger().debug( "Reserved size changed from " + prevHardSize + " to " + _hardSize  );
      }
    }
  }

  private void processQueue() {

    SoftValue<?, ?> sv;
    // Each cleared reference carries its key, so its map entry can be removed without a search.
    while( (sv = (SoftValue)_clearedReferencesQueue.poll()) != null ) {
      _referencesMap.remove( sv._key ); // we can access private data!
    }
  }


  @Override
  public boolean isEmpty() {

    processQueue();
    return _referencesMap.isEmpty();
  }

  @Override
  public boolean containsKey( Object key ) {

    processQueue();
    return _referencesMap.containsKey( key );
  }

  /*
   * No point in using this method
   */
  @Override
  public boolean containsValue( Object value ) {

    processQueue();
    Collection<?> values = values();
    return values.contains( value );
  }

  /**
   * Copies all of the mappings from the specified map to this map.
   * These mappings will replace any mappings that this map had for any of the keys currently in the specified map.
   * 
   * @param m mappings to be stored in this map.
   */
  @Override
  public void putAll( Map<? extends K, ? extends V> m ) {

    if( (m != null) && !m.isEmpty() ) { // if NOT empty map
      for( Map.Entry<? extends K, ? extends V> entry : m.entrySet() ) {
        put( entry.getKey(), entry.getValue() );
      }
    } else {
      processQueue();
    }
  }

  /**
   * Get a set of the keys contained in this map.
   * 
   * @return a set of the keys contained in this map.
   */
  @Override
  public Set<K> keySet() {

    processQueue();
    return _referencesMap.keySet();
  }

  /**
   * Get a collection of the values contained in this map.
   * 
   * @return a collection of the values contained in this map.
   */
  @Override
  public Collection<V> values() {

    // Purging first keeps the stored keys in step with live values before they are read.
    processQueue(); //keep it at the beginning to get size right (otherwise processQueue() will remove already frozen references)
    Collection<K> keys = new ArrayList<K>( _referencesMap.keySet() );
    if( keys.isEmpty() ) {
      return Collections.emptySet();
    } else {
      // We don't want this to be a view of the map. Because, if the map is
      // cleared for example, the values might not since there may be extra
      // references on them we have in this Collection.
      Collection<V> values = new ArrayList<V>( keys.size() );
      for( K key : keys ) {
        // Uses get, so collecting values also counts as access and pushes every value into the
        // strong queue.
        V v = get( key );
        if( v != null ) {
          values.add( v );
        }
      }
      return values;
    }
  }

  /**
   * Stores the value under the key, pruning stale entries first.
   * 
   * @param key 
   * @param value 
   * @return previous value for the key, or null
   */
  @Override
  public V put( K key, V value ) {

    processQueue();

    SoftValue<V, K> sv = _referencesMap.get( key );
    if( sv == null ) {
      // the SoftReference hasn't already existed so create a new one
      sv = new SoftValue<V, K>( value, key, _clearedReferencesQueue );
    } else {
      // the SoftReference has already existed so 
      V v = sv.get();
     
      // Same instance keeps the old reference; a new instance needs a new reference and the old
      // value is unpinned.
      if( value != v ) {
        if( v != null ) {
          // Removes every queued copy of the old value, since access can queue it more than once.
          while( _strongReferences.remove( v ) )
            ; // remove all entries with the same reference if value was non null;
        }  
        sv = new SoftValue<V, K>( value, key, _clearedReferencesQueue );
      }
    }
    // A SoftValue replaced here may still be queued later; processQueue then removes by key, which
    // can drop the newer mapping for that key.
    SoftValue<V, K> previous = _referencesMap.put( key, sv ); // still put to the _referencesMap
    addToStrongReferences( value );

    // The previous value may already be cleared, returning null even though a mapping existed.
    return (previous != null) ? previous.get() : null;
  }



  /**
   * Removes the key, pruning stale entries first.
   * 
   * @param key 
   * @return removed value, or null
   */
  @Override
  public V remove( Object key ) {

    processQueue();
    SoftValue<V, K> raw = _referencesMap.remove( key );
    return (raw != null) ? raw.get() : null;
  }

  /**
   * Clears all the keys and values from the map.
   */
  @Override
  public void clear() {

    // Strong references go first so nothing is pinned after the map is emptied.
    _strongReferences.clear();
    processQueue();
    _referencesMap.clear();
  }

  /**
   * Get the size of the map, this is a maximum size of key - value pairs contained in this map.
   * 
   * @return number of entries
   */
  @Override
  public int size() {

    processQueue();
    return _referencesMap.size();
  }

  /**
   * Return a set of the entries contained in this map.
   * Each element in the set is a Map.Entry.
   * 
   * @return Return a set of the entries contained in this map.
   */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {

    processQueue();
    Collection<K> keys = new ArrayList<K>( _referencesMap.keySet() );
    if( keys.isEmpty() ) {
      return Collections.emptySet();
    } else {
      // We don't want this to be a view of the map. Because, if the map is
      // cleared for example, the values might not since there may be extra
      // references on them we have in this Collection.
      Map<K, V> kvPairs = new HashMap<K, V>( keys.size() );
      for( K key : keys ) {
        V v = get( key );
        if( v != null ) {
          kvPairs.put( key, v );
        }
      }
      return kvPairs.entrySet();
    }
  }

  /**
   * Static factory method: Create <code>Map</code> using SoftReference<V> instances to allow collection of elements (Objects) 
   * not used by clients taking into account capacity limit.
   */
  private static <K, V> Map<K, SoftValue<V, K>> createReferencesMap( final int softSize ) {

    // A soft size of 0 or less means no capacity limit.
    if( 0 >= softSize ) { 
     return new HashMap<K, SoftValue<V, K>>();
    } else {
      // Access order makes eviction drop the least recently accessed entry.
      return new LinkedHashMap<K, SoftValue<V, K>>( DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, true ) {

        private static final long serialVersionUID = -4497934767405518384L;

        @Override
        protected boolean removeEldestEntry( Map.Entry<K, SoftValue<V, K>> eldest ) {

          // Holds up to softSize (max) elements (for capacity feature)
          if( size() > softSize ) {
            return true;
          } else {
            return false;
          }
        }
      };
    }
  }

  /**
   * We define our own subclass of <code>SoftReference</code> which contains not only the value
   * but also the key to make it easier to find the entry in the
   * <code>_referencesMap</code> after it has been garbage collected.
   */
  private static class SoftValue<V, K> extends SoftReference<V> {

    /**
     * Keeps the key strongly reachable so processQueue can remove the entry after the value is
     * collected.
     */
    private final K _key; // hard reference to the key

    /**
     * Constructor
     * @param value - value
     * @param key - key
     * @param queue - queue the reference is registered with once cleared by GC
     */
    private SoftValue( V value, K key, ReferenceQueue<? super V> queue ) {

      super( value, queue );
      _key = key;
    }
  }
}
