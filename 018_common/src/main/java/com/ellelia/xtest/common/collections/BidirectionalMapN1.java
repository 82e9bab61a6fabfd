package com.ellelia.xtest.common.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bidirectional map containing relation N:1 between keys and values.
 */
public final class BidirectionalMapN1<K,V> implements IBidirectionalMapN1<K,V>, Map<K,V> {

  private static final long serialVersionUID = 6799871316422356066L;

  /**
   * The value-to-keys direction is a MultiMap, so one value can collect many keys.
   */
  public BidirectionalMapN1() {
    super();
    _valueKeysMap = new MultiMap<V,K>();
    _keysValueMap = new HashMap<K,V>();
  }

  /**
   * Creates a bidirectional map containing relation N:1 between keys and values
   * by using the provided implementations of the maps.
   * Caution: The passed maps are used directly, so once they are wrapped
   * by the bidirectional map all operations should be done only through the
   * bidirectional map.
   *
   * @param keysValueMap Basic map that stores key and its corresponding value.
   * @param valueKeysMap Multi-map that stores values and the keys corresponding
   * to the values.
   */
  public BidirectionalMapN1( Map<K, V> keysValueMap, MultiMap<V,K> valueKeysMap ) {
    _keysValueMap = keysValueMap;
    _valueKeysMap = valueKeysMap;
  }

  /**
   * Both directions start with the same capacity.
   */
  public BidirectionalMapN1( int initialCapacity ) {
    _keysValueMap = new HashMap<K,V>( initialCapacity );
    _valueKeysMap = new MultiMap<V,K>( initialCapacity );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.collections.IBidirectionalMapN1#getKeys(java.lang.Object)
   */
  public Set<K> getKeys( V value ) {
    // Returns a read-only view of the live key set. Unknown values give an empty set, never null.
    Set<K> keys = _valueKeysMap.get( value );
    if( keys == null ) {
      return Collections.emptySet();
    }
    else {
      return Collections.unmodifiableSet( keys );
    }
  }

  /**
   * {@inheritDoc}
   */
  public V remove( Object key ) {
    V value = _keysValueMap.remove( key );
    // A null value means the key was absent or mapped to null, so the reverse map is left alone.
    if( value != null ) {
      _valueKeysMap.remove( value, key );
    }
    return value;
  }

  /**
   * {@inheritDoc}
   * Invocation of the put operation is like invoking 
   * <code>
   * V oldValue = remove( key );  
   * put( key, value );
   * return oldValue;
   * </code>
   * but more optimized.
   */
  public V put( K key, V value ) {
    // Keeps both directions in step. If the value is unchanged, the method returns early so the
    // reverse set is not touched. Otherwise the key leaves the previous value's set and joins the
    // new value's set. A null previous value is either a new key or one mapped to null.
    V previousValue = _keysValueMap.put( key, value );
    if( previousValue != null ) {
      // the value has not been changed
      if( previousValue.equals( value ) ) {
        return previousValue;          
      }
      else {
        _valueKeysMap.remove( previousValue, key );
      }
    }
    _valueKeysMap.add( value, key );
    return previousValue;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.collections.IBidirectionalMapN1#remapKeys(java.lang.Object, java.lang.Object)
   */
  public Set<K> remapKeys( V oldValue, V newValue ) {
    // oldValue must be non-null. Returns the moved keys, or an empty set when the values are equal
    // or nothing maps to oldValue.
    if( oldValue.equals( newValue ) ) {
      return Collections.emptySet();
    }
    Set<K> keys = _valueKeysMap.remapValues( oldValue, newValue );
    if( keys == null ) {
      return Collections.emptySet();
    }
    else {
      // Each moved key is re-pointed in the key map so both directions agree on newValue.
      for( K key : keys ) {
        _keysValueMap.put( key, newValue );
      }
      return keys;
    }
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.collections.IBidirectionalMapN1#removeKeys(java.lang.Object)
   */
  public Set<K> removeKeys( V value ) {
    // The value's whole key set leaves the reverse map first, then each of its keys leaves the key
    // map. Returns that set, or an empty set when none.
    Set<K> keys = _valueKeysMap.remove( value );
    if( keys == null ) {
      return Collections.emptySet();
    }
    else {
      for( K key : keys ) {
        _keysValueMap.remove( key );
      }
      return keys; 
    }
  }
  
  /**
   * {@inheritDoc}
   *
   * Clears both directions of the map.  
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
   * {@inheritDoc}
   */
  public boolean containsKey( Object key ) {
    return _keysValueMap.containsKey( key );
  }

  /**
   * {@inheritDoc}
   *
   * Invocation of this operation is like invocation 
   * <code>Collections.unmodifiableSet( _keysValueMap.entrySet() )</code>
   */
  public Set<Entry<K,V>> entrySet() {
    return Collections.unmodifiableSet( _keysValueMap.entrySet() );
  }

  /**
   * {@inheritDoc}
   */
  public V get( Object key ) {
    return _keysValueMap.get( key );
  }

  public boolean isEmpty() {
    return _keysValueMap.isEmpty();
  }

  /**
   * {@inheritDoc}
   *
   * Invocation of this operation is like invocation 
   * <code>Collections.unmodifiableSet( _keysValueMap.keySet() ) </code>
   */
  public Set<K> keySet() {
    return Collections.unmodifiableSet( _keysValueMap.keySet() );
  }

  /**
   * {@inheritDoc}
   */
  public void putAll( Map<? extends K,? extends V> t ) {
    for( Entry<? extends K,? extends V> e : t.entrySet() ) {
      put( e.getKey(), e.getValue() );
    }
  }

  /**
   * {@inheritDoc}
   */
  public int size() {
    return _keysValueMap.size();
  }

  /**
   * {@inheritDoc}
   */
  public Collection<V> values() {
    return Collections.unmodifiableCollection( _keysValueMap.values() );
  }

  /**
   * Factory method for creating bidirectional map N:1 whose key map has initial
   * capacity <code>n</code> and whose reverse map is a MultiMap4.
   */
  public static <K,V>BidirectionalMapN1<K,V> createMapForHostingNElements_4( int n ) {
    // n goes straight to HashMap as its capacity, with no load-factor headroom added, unlike the
    // 1:1 factory.
    return new BidirectionalMapN1<K,V>( new HashMap<K,V>( n ), new MultiMap4<V,K>() );
  }

  /**
   * Factory method for creating ordered bidirectional map N:1 which holds <code>n</code> keys
   * without being rehashed and whose reverse map is a LinkedMultiMap.
   */
  public static <K,V>BidirectionalMapN1<K,V> createLinkedMapForHostingNElements( int n ) {
    int capacity = UCollection.getInitialMapCapacityForHoldingNElements( n );
    return new BidirectionalMapN1<K,V>( new LinkedHashMap<K,V>( capacity ), new LinkedMultiMap<V,K>( capacity ) );
  }

  /**
   * Factory method for creating ordered bidirectional map N:1 whose key map has initial
   * capacity <code>n</code> and whose reverse map is a LinkedMultiMap4.
   */
  public static <K,V>BidirectionalMapN1<K,V> createLinkedMapForHostingNElements_4( int n ) {
    // Key iteration follows insertion order, and each value's keys keep their insertion order too.
    return new BidirectionalMapN1<K,V>( new LinkedHashMap<K,V>( n ), new LinkedMultiMap4<V,K>() );
  }

  public String toString() {
    return _keysValueMap.toString();
  }

  /**
   * Map that stores values and the keys corresponding to the values.
   */
  private final MultiMap<V,K> _valueKeysMap;

  /**
   * Map that stores key and its corresponding value.
   */
  private final Map<K,V> _keysValueMap;
}
