package com.ellelia.xtest.common.cache;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for data caches.<br>
 * Data cache holds objects for data identifiers.<br>
 * Holded values are also present in <code>JVM</code> hard heap memory.<br>
 * When values are no longer references from heap memory, they are first moved
 * into recently used objects cache and when they exceed cache size they are also garbage collected.<br>
 * By default recently used objects cache has size 50 and commonly used objects
 * cache has size 50.<br>
 * Subclasses obtain values themselves and store them with {@link #updateValue(Object, ValueInfo)}.
 */
public abstract class AbstractCompoundCache<K, V> {

  /**
   * Value for holding cached null value.
   */
  private final ValueInfo CACHED_NULL = new ValueInfo( null, true );

  /**
   * Value for holding not in cache value.
   */
  private final ValueInfo NOT_IN_CACHE = new ValueInfo( null, false );
  /**
   * Cache of recently used objects.
   */
  private final SoftHashMap<K, V> _recentlyUsed;

  /**
   * Maps id of the object to it's number file hits.
   */
  private final Map<K, Integer> _accessStatistics;

  /**
   * Cache of most often used objects.
   */
  private final SoftHashMap<K, V> _commonlyUsed;

  /**
   * Minimal number of hits for commonly used obejct.<br>
   * Initially it is set to minimum possible value (i.e. <code>1</code>).
   */
  private int _lowestCommonlyUsedHits = 1;

  /**
   * Set of keys for which a <code>null</code> value was stored.
   */
  private final Set<K> _nulls;

  /**
   * Capacity of the commonly used map. Once it is reached, a new key gets in only by displacing
   * the entry with the fewest hits.
   */
  private final int _commonlyUsedCacheHardSize;

  private final int _recentlyUsedCacheHardSize;

  /**
   * Default size of cache for <code>recentlyUsed</code> objects to use when not
   * specified in constructor.<br>
   */
  private static final int RECENTLY_USED_CACHE_SIZE = 50;

  /**
   * Default size of cache for <code>commonluUsed</code> objects to use when not
   * specified in constructor.<br>
   */
  private static final int COMMONLY_USED_CACHE_SIZE = 50;

  /**
   * Number of soft references will be equal to: {@link #_commonlyUsedCacheHardSize} *
   * {@link #SOFT_TO_HARD_REFERENCES_RATIO}.
   */
  private static final int SOFT_TO_HARD_REFERENCES_RATIO = 4;

  /**
   * Name of the profiling mehotd for getting object from cache.
   */
  private static final String GET_VALUE_PROFILER_ID = "getValue";

  /**
   * Name of the profiling mehotd for updating cache.
   */
  private static final String UPDATE_CACHE_PROFILER_ID = "updateCache";

  protected AbstractCompoundCache() {
    this( COMMONLY_USED_CACHE_SIZE, RECENTLY_USED_CACHE_SIZE );
  }

  protected AbstractCompoundCache( int commonlyUsedCacheHardSize, int recentlyUsedCacheHardSize ) {
    // Soft capacities are four times the hard ones. With the defaults that is 50 hard and 200 soft
    // references per map.
    this( commonlyUsedCacheHardSize,
          commonlyUsedCacheHardSize * SOFT_TO_HARD_REFERENCES_RATIO,
          recentlyUsedCacheHardSize,
          recentlyUsedCacheHardSize * SOFT_TO_HARD_REFERENCES_RATIO );
  }

  protected AbstractCompoundCache( int commonlyUsedCacheHardSize, int commonlyUsedCacheSoftSize, int recentlyUsedCacheHardSize,
      int recentlyUsedCacheSoftSize ) {
    _commonlyUsedCacheHardSize = commonlyUsedCacheHardSize;
    _recentlyUsedCacheHardSize = recentlyUsedCacheHardSize;
    _accessStatistics = new HashMap<K, Integer>();
    _recentlyUsed = new SoftHashMap<K, V>( _recentlyUsedCacheHardSize, recentlyUsedCacheSoftSize );
    _commonlyUsed = new SoftHashMap<K, V>( _commonlyUsedCacheHardSize, commonlyUsedCacheSoftSize );
    _nulls = new HashSet<K>();
  }

  /**
   * Gets value for specified key.
   *
   * @param key unique key for a value
   * @return descriptor of cache - encapsulates returned value and information whether it is cached;
   *         for a key not present in cache a descriptor with no cached value is returned.
   */
  public ValueInfo getValue( K key ) {
    // The meter stays null while profiling is off, and the finally block stops it only if it was
    // started.
    PerformanceMeter meter = null;
    if( isProfilingEnabled() ) {
      meter = getProfileMeter( GET_VALUE_PROFILER_ID );
      meter.start();
    }

    try {
      V value = getFromCache( key );
      // A null from the maps means either the key is absent or a null was stored for it. The
      // _nulls set tells the two apart, and both cases return shared instances.
      if( value == null ) {
        if( isNullValue( key ) ) {
          return CACHED_NULL;
        }
        else {
          return NOT_IN_CACHE;
        }
      }
      else {
        // The flag is false, but isCached is still true because the value is non-null.
        return new ValueInfo( value, false );
      }
    }
    finally {
      if( meter != null ) {
        meter.stop();
      }
    }
  }

  /**
   * Clears the cache.
   */
  public void clear() {
    _recentlyUsed.clear();
    _accessStatistics.clear();
    _commonlyUsed.clear();
    _nulls.clear();
    // The threshold is reset together with the statistics. A stale higher threshold would keep new
    // keys out of the commonly used map.
    _lowestCommonlyUsedHits = 1;
  }

  /**
   * Updates cache with new value for the key.<br>
   * New value replaces cached one if any.
   */
  protected void updateValue( K key, ValueInfo info ) {
    PerformanceMeter meter = null;
    if( isProfilingEnabled() ) {
      meter = getProfileMeter( UPDATE_CACHE_PROFILER_ID );
      meter.start();
    }

    try {
      // Only the value is used; the info's cached-null flag is ignored, and a null value alone
      // marks the key as null.
      updateCache( key, info._value );
    }
    finally {
      if( meter != null ) {
        meter.stop();
      }
    }
  }

  /**
   * Checks whether a <code>null</code> value was stored for specified key.
   *
   * @param operationId key tested
   * @return <code>true</code> if a <code>null</code> value was stored for specified key
   */
  private boolean isNullValue( K operationId ) {
    return _nulls.contains( operationId );
  }

  private V getFromCache( K sId ) {
    // Every lookup counts as a hit, misses included. So a key fetched before being stored already
    // has a count of 1 when updateCache runs. Counts persist until clear().
    Integer hitsCount = _accessStatistics.get( sId );
        hitsCount = hitsCount == null ? 1 : hitsCount + 1;
    _accessStatistics.put( sId, hitsCount );

    // The recently used map is checked first, so its value wins over the commonly used one.
    V value = _recentlyUsed.get( sId );
    if( value != null ) {
      return value;
    }
    else {
      return _commonlyUsed.get( sId );
    }
  }

  private void updateCache( K key, V value ) {
    // just update nulls set
    if( value == null ) {
      // A key stays in _nulls until a non-null value is stored for it or clear(). getValue consults
      // this set only when neither map yields a value.
      _nulls.add( key );
      return;
    }

    // update recently used
    _nulls.remove( key );
    _recentlyUsed.put( key, value );
    if( _commonlyUsed.containsKey( key ) ) {
      _commonlyUsed.put( key, value );
    }

    // try update commonly used
    if( !_commonlyUsed.containsKey( key ) ) {
      // An entry already in the commonly used map has its value replaced above.
      Integer hitsCount = _accessStatistics.get( key );
      if( hitsCount != null ) {
        // Promotion needs strictly more hits than the threshold. With the initial threshold of 1,
        // a key needs at least two lookups before it can enter.
        if( hitsCount > _lowestCommonlyUsedHits ) {
          if( _commonlyUsed.size() >= _commonlyUsedCacheHardSize ) {
            K lowestHitsKey = getLowestHitsKey();
            // When the map is full, the threshold is re-derived from the current minimum. For
            // example, if the least-hit entry has 3 hits, a key with 3 stays out and a key with 4
            // replaces it.
            _lowestCommonlyUsedHits = _accessStatistics.get( lowestHitsKey );

            if( hitsCount > _lowestCommonlyUsedHits ) {
              _commonlyUsed.remove( lowestHitsKey );
              _commonlyUsed.put( key, value );
            }
          }
          else {
            _commonlyUsed.put( key, value );
          }
        }
      }
    }
  }

  /**
   * Gets commonly used object's id with lowest number of hits.
   */
  private K getLowestHitsKey() {
    K result = null;
    int minHits = Integer.MAX_VALUE;

    // A linear scan over the commonly used keys; it runs only when that map is full.
    for( K id : _commonlyUsed.keySet() ) {
      int hits = _accessStatistics.get( id );
      if( hits < minHits ) {
        result = id;
        minHits = hits;
      }
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////// Observation methods ///////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  protected int getRecentlyUsedCount() {
    return _recentlyUsed.size();
  }

  protected int getCommonlyUsedCount() {
    return _commonlyUsed.size();
  }

  protected int getRecentlyUsedHardCount() {
    return _recentlyUsed.getHardSize();
  }

  protected int getCommonlyUsedHardCount() {
    return _commonlyUsed.getHardSize();
  }

  protected void setDisableHardSizeOptimizations( boolean trueIfDisable ) {
    _commonlyUsed.setDisableHardReferencesOptimization( trueIfDisable );
    _recentlyUsed.setDisableHardReferencesOptimization( trueIfDisable );
  }

  /**
   * Gets peformance meter for profiling specific method.
   *
   * @param sMethodName name of profiled method
   */
  protected PerformanceMeter getProfileMeter( String sMethodName ) {
    String sBaseMeterId = getClass().getName();
    // For example, a class named "pkg.FooCache" gets the meter id "FooCache.getValue".
    sBaseMeterId = sBaseMeterId.substring( sBaseMeterId.lastIndexOf( "." ) + 1 ); // short class name is enough //$NON-NLS-1$

    return getMeter( sBaseMeterId + "." + sMethodName ); //$NON-NLS-1$
  }

  /**
   * Gets peformance meter for specified method.
   *
   * @param sMeterId meter id
   */
  protected PerformanceMeter getMeter( String sMeterId ) {
    return Profiler.getDefault().getMeter( getClass(), sMeterId );
  }

  /**
   * Determines whether profiling is enabled.
   */
  protected boolean isProfilingEnabled() {
    // Profiling is off unless a subclass overrides this, so no meter is looked up by default.
    return false;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////// Helper classes /////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Encapsulates information about cache value.
   */
  public final class ValueInfo {
    /**
     * Value stored in cache.
     */
    protected final V _value;

    /**
     * Whether a <code>null</code> value is stored in cache.
     */
    protected final boolean _isCachedNull;

    public ValueInfo( V value ) {
      // A null passed here is treated as a cached null.
      this( value, (value == null) );
    }

    protected ValueInfo( V value, boolean isCachedNull ) {
      _value = value;
      _isCachedNull = isCachedNull;
    }

    public boolean isCached() {
      // False only when the value is null and not flagged as a cached null.
      return !(_value == null && _isCachedNull != true);
    }

    public V getValue() {
      return _value;
    }
  }
}
