/*
 * Applies the same one-to-one bookkeeping as the HashMap-based version, but to two maps the caller
 * supplies. The constructor stores those maps as given. Views are returned without wrapping, so
 * writing through them can leave the two directions out of step.
 */
package com.ellelia.xtest.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class BidirectionalMap11Adapter<K, V> implements IBidirectionalMap11<K,V>, Serializable {

  private static final long serialVersionUID = 7926719472462782113L;
  
  private final Map<K,V> _keyMap;
  private final Map<V,K> _valueMap;

  public BidirectionalMap11Adapter( Map<K,V> keyMap, Map<V,K> valueMap ) {
    _keyMap = keyMap;
    _valueMap = valueMap;
  }

  public K getKey( Object value ) {
    return _valueMap.get( value );
  }

  public void remapKey( V oldValue, V newValue ) {
    // Compares the two values by reference. Equal but distinct objects still go through the remap.
    if( oldValue != newValue ) {
      K key = _valueMap.remove( oldValue );
      if( key != null ) {
        _keyMap.put( key, newValue );
        _valueMap.put( newValue, key );
      }
    }
  }

  public void clear() {
    _keyMap.clear();
    _valueMap.clear();
  }

  public boolean containsKey( Object key ) {
    return _keyMap.containsKey( key );
  }

  public boolean containsValue( Object value ) {
    return _valueMap.containsKey( value );
  }

  public Set<Entry<K, V>> entrySet() {
    return _keyMap.entrySet();
  }

  public V get( Object key ) {
    return _keyMap.get( key );
  }

  public boolean isEmpty() {
    return _keyMap.isEmpty();
  }

  public Set<K> keySet() {
    return _keyMap.keySet();
  }

  public V put( K key, V value ) {
    V oldValue = _keyMap.put( key, value );
    // A null old value means the key was new, so there is no reverse entry to clear.
    if( oldValue != null ) {
      _valueMap.remove( oldValue );
    }
    K oldKey = _valueMap.put( value, key );
    // The value is now taken away from any other key that held it. This keeps the mapping
    // one-to-one.
    if( oldKey != null && !oldKey.equals( key ) ) {
      _keyMap.remove( oldKey );
    }
    return oldValue;
  }

  public void putAll( Map<? extends K,? extends V> t ) {
    for( Entry<? extends K, ? extends V> entry : t.entrySet() ) {
      put( entry.getKey(), entry.getValue() );
    }
  }

  public V remove( Object key ) {
    V value = _keyMap.remove( key );
    if( value != null ) {
      _valueMap.remove( value );
    }
    return value;
  }

  public int size() {
    return _keyMap.size();
  }

  public Collection<V> values() {
    // The reverse map's key set holds each current value once.
    return _valueMap.keySet();
  }
}
