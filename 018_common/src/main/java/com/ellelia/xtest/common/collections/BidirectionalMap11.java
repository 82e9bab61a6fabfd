/*
 * A one-to-one map that keeps a forward key-to-value HashMap and a reverse value-to-key HashMap in
 * step. put, remove, remapKey and clear update both maps, so each value belongs to at most one
 * key. The view methods return unmodifiable wrappers, so changes cannot bypass the reverse map.
 */
package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.UObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class BidirectionalMap11<K,V> implements IBidirectionalMap11<K,V>, Map<K,V> {

  public BidirectionalMap11() {
    _keysValueMap = new HashMap<K,V>();
    _valueKeysMap = new HashMap<V,K>();
  }

  public BidirectionalMap11( int initialCapacity ) {
    _keysValueMap = new HashMap<K,V>( initialCapacity );
    _valueKeysMap = new HashMap<V,K>( initialCapacity );
  }

  /**
   * Example: from {a→1, b→2}, put(a,2) replaces 1 with 2 under a and removes 1 from the reverse
   * map. The reverse put returns b, so b is dropped, leaving {a→2}.
   */
  public V put( K key, V value ) {
    V previousValue = _keysValueMap.put( key, value );
    // When UObject.equals reports the value as unchanged, both maps already agree and nothing more
    // is done.
    if( !UObject.equals( value, previousValue ) ) {
      _valueKeysMap.remove( previousValue );
      K previousKey = _valueKeysMap.put( value, key );
      if( previousKey != null && !previousKey.equals( key ) ) {
        _keysValueMap.remove( previousKey );
      }
    }
    return previousValue;
  }

  public V remove( Object key ) {
    // For an absent key the value is null, and HashMap accepts remove(null) on the reverse map.
    V value = _keysValueMap.remove( key );
    _valueKeysMap.remove( value );
    return value;
  }

  public K getKey( Object value ) {
    return _valueKeysMap.get( value );
  }

  /**
   * Rebinds the key that held oldValue to newValue. If no key holds oldValue, nothing changes.
   */
  public void remapKey( V oldValue, V newValue ) {
    if( !UObject.equals( oldValue, newValue ) ) {
      K key = _valueKeysMap.remove( oldValue );
      if( key != null ) {
        _keysValueMap.put( key, newValue );
        _valueKeysMap.put( newValue, key );
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void clear() {
    _keysValueMap.clear();
    _valueKeysMap.clear();
  }

  /**
   * {@inheritDoc}
   */
  public boolean containsValue( Object value ) {
    return _valueKeysMap.containsKey( value );
  }

  /**
   * Factory method for creating bidirectional map 1:1 sized for holding
   * <code>n</code> number of elements.
   */
  public static <K,V>BidirectionalMap11<K,V> createMapForHostingNElements( int n ) {
    // Dividing by the default load factor 0.75 makes room for n entries without a rehash. For
    // example, n=12 gives 16+1=17.
    return new BidirectionalMap11<K,V>( (int)(n / 0.75) + 1 );
  }

  public boolean containsKey( Object key ) {
    return _keysValueMap.containsKey( key );
  }

  public Set<Entry<K,V>> entrySet() {
    // The view is unmodifiable because edits through it would skip the reverse map.
    return Collections.unmodifiableSet( _keysValueMap.entrySet() );
  }

  public V get( Object key ) {
    return _keysValueMap.get( key );
  }

  public boolean isEmpty() {
    return _keysValueMap.isEmpty();
  }

  public Set<K> keySet() {
    return Collections.unmodifiableSet( _keysValueMap.keySet() );
  }

  public void putAll( Map<? extends K,? extends V> t ) {
    if( t.isEmpty() ) {
      return;
    }
    for( Entry<? extends K,? extends V> e : t.entrySet() ) {
      put( e.getKey(), e.getValue() );
    }
  }

  public int size() {
    return _keysValueMap.size();
  }

  public Collection<V> values() {
    return Collections.unmodifiableCollection( _keysValueMap.values() );
  }

  public String toString() {
    return _keysValueMap.toString();
  }

  /**
   * Forward direction. size, get and the views read only this map.
   */
  private final Map<K,V> _keysValueMap;
  /**
   * Reverse direction, used by getKey, containsValue and remapKey.
   */
  private final Map<V,K> _valueKeysMap;
}
