/*
 * Caches values per key behind a HashMap guarded by a read-write lock. On a miss or an expired
 * entry it calls the configured loader and stores any non-null result. The chained setters
 * configure the loader, size bound and age limit. A lookup takes the read lock first and takes the
 * write lock only to load. Before each insert into a full map, the least recently read tenth of
 * the entries is dropped.
 */
package com.ellelia.jtest.common.basic.cache;

import com.ellelia.jtest.common.basic.function.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JSelfLoadingCache<K,V>{

  /**
   * Each key maps to a wrapper that keeps the key, the value, the creation time and the time of
   * the last read; all map access goes through _lock.
   */
  private final Map<K,ValueWrapper<V, K>> _hCache;

  private Function<K, V> _loader = null;
  /**
   * Any value of 0 or less turns off the size bound, because put0 checks _iMaxSize > 0.
   */
  private int _iMaxSize = -1;
  /**
   * A negative value turns off expiry; 0 makes every entry invalid at once, since the elapsed time
   * is always >= 0.
   */
  private long _lMaxAgeMillis = -1;

  private ReadWriteLock _lock = new ReentrantReadWriteLock();

  public JSelfLoadingCache(int initialCapacity){
    _hCache = new HashMap<K,ValueWrapper<V, K>>(initialCapacity);
  }

  public JSelfLoadingCache<K,V> setMaxSize(int maxSize){
    _iMaxSize = maxSize;
    return this;
  }

  public JSelfLoadingCache<K,V> setMaxAgeMillis(long maxAgeMillis){
    _lMaxAgeMillis = maxAgeMillis;
    return this;
  }

  public JSelfLoadingCache<K,V> setSelfLoading(Function<K, V> loader){
    _loader = loader;
    return this;
  }

  public boolean isCached(K key){
    if (key == null) return false;
    _lock.readLock().lock();
    try {
      ValueWrapper<V, K> wrapper = _hCache.get(key);
      return wrapper != null && wrapper.valid();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Returns null, and caches nothing, when no loader is set or the loader returns null.
   */
  public V get(K key) {
    if (key == null) throw new NullPointerException("Null key is not allowed");
    V value = null;
    ValueWrapper<V, K> wrapper;
    _lock.readLock().lock();
    try {
      wrapper = _hCache.get(key);
      if (wrapper != null && wrapper.valid()) return wrapper.getValue();
    } finally {
      _lock.readLock().unlock();
    }
    // The read lock has to be released first, because ReentrantReadWriteLock cannot upgrade a read
    // lock to a write lock.
    _lock.writeLock().lock();
    try {
      // remove expired entry
      if (wrapper != null && !wrapper.valid()) {
        _hCache.remove(key);
        value = null;
      }
      value = (_loader != null) ? _loader.apply(key) : null;
      put0(key, value);
      return value;
    } finally {
      _lock.writeLock().unlock();
    }
  }

  private void put0(K key, V value) {
    if (key == null) throw new NullPointerException("Null key is not allowed");
    if (value == null) return;

    // With a bound of 50, 5 entries are removed; with a bound of 5, 5/10 is 0, so Math.max still
    // removes 1.
    if (_iMaxSize > 0 && _hCache.size() >= _iMaxSize) {
      int delete = Math.max(1, _iMaxSize / 10);
      removeOldest0(delete);
    }

    _hCache.put(key, new ValueWrapper<V,K>(value, key));
  }

  /**
   * Sorts the wrappers by last read time, oldest first, and removes the keys of the first limit of
   * them.
   */
  private void removeOldest0(int limit) {
    if (limit <= 0) return;
    _hCache.values().stream()
    .sorted((wrapper, wrapper1) -> Long.compare(wrapper.getLastAccessTime(), wrapper1.getLastAccessTime()))
    .limit(limit)
    .forEach(wrapper -> {
      _hCache.remove(wrapper.getKey());
    });
  }

  /**
   * This is an inner class, so valid() can read the outer _lMaxAgeMillis.
   */
  private class ValueWrapper<V, K> {
    private final V _value;
    private final K _key;
    private final long _lCreationTime = System.currentTimeMillis();
    private long _lLastAccessTime = System.currentTimeMillis();
    public ValueWrapper(V value, K key){
      _value = value;
      _key = key;
    }
    public V getValue(){
      updateLastAccessTime();
      return _value;
    }
    public K getKey() {
      return _key;
    }
    public void updateLastAccessTime(){
      _lLastAccessTime = System.currentTimeMillis();
    }
    public long getLastAccessTime(){
      return _lLastAccessTime;
    }
    public boolean valid(){
      // Age counts from creation, not from the last read. With a limit of 1000 ms, an entry
      // created at t=0 and read at t=900 is still invalid from t=1000.
      if (_lMaxAgeMillis >= 0 && System.currentTimeMillis() - _lCreationTime >= _lMaxAgeMillis) {
        return false;
      }
      return true;
    }
  }
}
