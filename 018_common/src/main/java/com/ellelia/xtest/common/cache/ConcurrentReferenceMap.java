package com.ellelia.xtest.common.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread safe map whose keys and values may be held weakly or softly: an entry goes away once its
 * weakly (softly) held key or value is collected. Keys are compared by <code>equals</code>.
 */
public class ConcurrentReferenceMap<K, V> {

  /** Reference kind: held as usual. */
  public static final int STRONG = 0;
  /** Reference kind: collected when no longer used elsewhere. */
  public static final int WEAK = 1;
  /** Reference kind: collected when memory runs short. */
  public static final int SOFT = 2;

  private final int _keyType;
  private final int _valueType;
  private final ConcurrentHashMap<Object, Object> _map = new ConcurrentHashMap<Object, Object>();
  /**
   * One queue serves both key and value references; expunge tells them apart by their class.
   */
  private final ReferenceQueue<Object> _queue = new ReferenceQueue<Object>();

  public ConcurrentReferenceMap(int keyType, int valueType) {
    _keyType = keyType;
    _valueType = valueType;
  }

  /** @return the value of the key, <code>null</code> if there is none (any more) */
  @SuppressWarnings("unchecked")
  public V get(K key) {
    // Every operation but clear first drops the entries whose referents were collected.
    expunge();
    // A LookupKey equals a ReferenceKey with an equal live referent, so a lookup finds weak and
    // soft keys without creating a reference.
    Object value = _map.get(new LookupKey(key));
    // Also null for a value that was collected but is not expunged yet.
    return (V)dereference(value);
  }

  /** Puts the value of the key. */
  public void put(K key, V value) {
    expunge();
    // The map key is created first so that a value reference can carry the entry it belongs to.
    Object mapKey = (_keyType == STRONG) ? new LookupKey(key) : new ReferenceKey(key, _keyType, _queue);
    _map.put(mapKey, wrapValue(mapKey, value));
  }

  /** Removes the entry of the key. */
  public void remove(K key) {
    expunge();
    _map.remove(new LookupKey(key));
  }

  public int size() {
    expunge();
    return _map.size();
  }

  public void clear() {
    // The queue is not drained here; the references left in it name entries already gone, so their
    // later removal finds nothing.
    _map.clear();
  }

  private Object wrapValue(Object mapKey, V value) {
    switch (_valueType) {
      case WEAK:
        // The value reference carries its map key, so once the value is collected expunge can find
        // the entry.
        return new ValueWeakReference<V>(value, mapKey, _queue);
      case SOFT:
        return new ValueSoftReference<V>(value, mapKey, _queue);
      default:
        return value;
    }
  }

  private static Object dereference(Object value) {
    return (value instanceof Reference) ? ((Reference<?>)value).get() : value;
  }

  private void expunge() {
    Reference<?> ref;
    while ((ref = _queue.poll()) != null) {
      // A collected key drops its entry outright: with a null referent the map key equals only
      // itself, so no newer entry can match.
      if ((ref instanceof WeakKeyReference) || (ref instanceof SoftKeyReference)) {
        _map.remove(((IMapKeyHolder)ref).getMapKey());
      } else if (ref instanceof IMapKeyHolder) {
        // The two-argument remove drops the entry only while it still holds this reference, so a
        // value put again for the same key stays.
        _map.remove(((IMapKeyHolder)ref).getMapKey(), ref);
      }
    }
  }

  /** Key object compared with both lookup and reference keys by the referent. */
  private interface IKey {
    Object getKey();
  }

  private interface IMapKeyHolder {
    Object getMapKey();
  }

  /**
   * A collected reference key has a null referent and so equals only itself; lookups never match
   * it, and only expunge finds it.
   */
  private static boolean keyEquals(IKey key, Object obj) {
    if (key == obj) {
      return true;
    }
    if (!(obj instanceof IKey)) {
      return false;
    }
    Object k1 = key.getKey();
    Object k2 = ((IKey)obj).getKey();
    return (k1 != null) && k1.equals(k2);
  }

  private static final class LookupKey implements IKey {
    private final Object _key;

    LookupKey(Object key) {
      _key = key;
    }

    public Object getKey() {
      return _key;
    }

    @Override
    public int hashCode() {
      return (_key == null) ? 0 : _key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return keyEquals(this, obj);
    }
  }

  private static final class ReferenceKey implements IKey {
    private final Reference<Object> _ref;
    private final int _hash;

    ReferenceKey(Object key, int type, ReferenceQueue<Object> queue) {
      // The reference is given this key object so that expunge removes exactly this entry.
      _ref = (type == SOFT) ? new SoftKeyReference(key, this, queue) : new WeakKeyReference(key, this, queue);
      // The hash is taken while the key is alive, so after collection the entry still sits in the
      // same bucket and can be removed.
      _hash = (key == null) ? 0 : key.hashCode();
    }

    public Object getKey() {
      return _ref.get();
    }

    @Override
    public int hashCode() {
      return _hash;
    }

    @Override
    public boolean equals(Object obj) {
      return keyEquals(this, obj);
    }
  }

  private static final class WeakKeyReference extends WeakReference<Object> implements IMapKeyHolder {
    private final Object _mapKey;

    WeakKeyReference(Object key, Object mapKey, ReferenceQueue<Object> queue) {
      super(key, queue);
      _mapKey = mapKey;
    }

    public Object getMapKey() {
      return _mapKey;
    }
  }

  private static final class SoftKeyReference extends SoftReference<Object> implements IMapKeyHolder {
    private final Object _mapKey;

    SoftKeyReference(Object key, Object mapKey, ReferenceQueue<Object> queue) {
      super(key, queue);
      _mapKey = mapKey;
    }

    public Object getMapKey() {
      return _mapKey;
    }
  }

  private static final class ValueWeakReference<V> extends WeakReference<Object> implements IMapKeyHolder {
    private final Object _mapKey;

    ValueWeakReference(V value, Object mapKey, ReferenceQueue<Object> queue) {
      super(value, queue);
      _mapKey = mapKey;
    }

    public Object getMapKey() {
      return _mapKey;
    }
  }

  private static final class ValueSoftReference<V> extends SoftReference<Object> implements IMapKeyHolder {
    private final Object _mapKey;

    ValueSoftReference(V value, Object mapKey, ReferenceQueue<Object> queue) {
      super(value, queue);
      _mapKey = mapKey;
    }

    public Object getMapKey() {
      return _mapKey;
    }
  }
}
