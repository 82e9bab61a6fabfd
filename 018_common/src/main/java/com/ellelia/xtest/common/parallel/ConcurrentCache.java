package com.ellelia.xtest.common.parallel;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A general purpose concurrent cache implementation:
 * A compromise between the speed up of ConcurrentMap
 * and memory usage close to the ordinary locking HashMap.
 * <p>
 * In a special case when you don't need locking at all, and you can be sure that the element
 * will be cached soon after it's created, it's best to use {@link ConcurrentHashMap} directly.
 * 
 *
 * @param <K> key type
 * @param <V> value type
 */
public abstract class ConcurrentCache<K, V> {
  private final Map<K, V> _map;

  protected ConcurrentCache() {
    _map = new ConcurrentHashMap<K, V>();
  }

  protected ConcurrentCache(Map<K, V> map) {
    // The caller's map is wrapped, so it should not be used directly after this, or it bypasses
    // the lock.
    _map = Collections.synchronizedMap(map);
  }

  public V get(K key) {
    // Fast path with no lock, for keys that are already cached.
    V result = _map.get(key);
    if (result != null) {
      return result;
    }
    // Locks on the key object itself, so equal keys must be the same instance or create may run
    // twice. Other code that locks the same key can block here.
    synchronized (key) {
      // Checked again under the lock because another thread may have created the value in the
      // meantime.
      result = _map.get(key);
      if (result == null) {
        // Not done yet - do it!
        result = create(key);
        // A null result is not stored, so create is called again on the next get.
        if (result != null) {
          _map.put(key, result);
        }
      }
    }
    return result;
  }

  public void clear() {
    _map.clear();
  }

  /**
   * Called under synchronization block with the given key, when
   * no ready element exists in the cache for the given key.
   * <p>
   * Must not call {@link #get(Object)}
   * 
   */
  protected abstract V create(K key);

}
