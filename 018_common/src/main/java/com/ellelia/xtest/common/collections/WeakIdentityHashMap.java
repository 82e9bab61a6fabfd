package com.ellelia.xtest.common.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Map which compares keys by identity and holds them weakly: an entry goes away once its key is
 * no longer used elsewhere.
 */
public class WeakIdentityHashMap<K, V> {

  private final Map<IdentityWeakReference<K>, V> _map = new HashMap<IdentityWeakReference<K>, V>();
  private final ReferenceQueue<K> _queue = new ReferenceQueue<K>();

  public synchronized V get(K key) {
    expunge();
    // The lookup reference gets no queue; only references to stored keys reach expunge.
    return _map.get(new IdentityWeakReference<K>(key, null));
  }

  public synchronized V put(K key, V value) {
    expunge();
    // For a key already present, the stored reference is kept and only the value changes.
    return _map.put(new IdentityWeakReference<K>(key, _queue), value);
  }

  public synchronized V remove(K key) {
    expunge();
    return _map.remove(new IdentityWeakReference<K>(key, null));
  }

  public synchronized int size() {
    expunge();
    return _map.size();
  }

  private void expunge() {
    Object ref;
    while ((ref = _queue.poll()) != null) {
      _map.remove(ref);
    }
  }

  private static final class IdentityWeakReference<K> extends WeakReference<K> {
    private final int _hash;

    IdentityWeakReference(K key, ReferenceQueue<K> queue) {
      super(key, queue);
      // The identity hash is taken at creation, so a collected key's reference still finds its
      // bucket for expunge.
      _hash = System.identityHashCode(key);
    }

    @Override
    public int hashCode() {
      return _hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof IdentityWeakReference)) {
        return false;
      }
      Object key = get();
      // Once collected, a reference equals only itself, so expunge removes exactly its own entry
      // and lookups never match it.
      return (key != null) && (key == ((IdentityWeakReference<?>)obj).get());
    }
  }
}
