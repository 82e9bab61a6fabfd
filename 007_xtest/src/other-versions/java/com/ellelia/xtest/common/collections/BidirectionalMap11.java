package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.UObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is the default, simple implementation of an <code>IBidirectionalMap11</code>
 *
 */
public final class BidirectionalMap11<K,V> implements IBidirectionalMap11<K,V>, Map<K,V>
{
  /**
   * The two maps are kept as inverses; every write goes through put, remove or remapKey so both
   * change together.
   */
  private final Map<K,V> _keysValueMap;
  private final Map<V,K> _valueKeysMap;

  public BidirectionalMap11()
  {
    _keysValueMap = new HashMap<K,V>();
    _valueKeysMap = new HashMap<V,K>();
  }

  public BidirectionalMap11( int initialCapacity )
  {
    _keysValueMap = new HashMap<K,V>( initialCapacity );
    _valueKeysMap = new HashMap<V,K>( initialCapacity );
  }

  public V put( K key, V value )
  {
    V previousValue = _keysValueMap.put( key, value );
    // When the key maps to a new value, the old value's reverse entry is dropped. If another key
    // already held the same value, that key is removed and the value now points to this key.
    if( !UObject.equals( value, previousValue ) )
    {
      _valueKeysMap.remove( previousValue );
      K previousKey = _valueKeysMap.put( value, key );
      if( previousKey != null && !previousKey.equals( key ) )
        _keysValueMap.remove( previousKey );
    }
    return previousValue;
  }

  public V remove( Object key )
  {
    V value = _keysValueMap.remove( key );
    // Also runs when the key is absent; removing a null value from the reverse map then drops any
    // entry mapped from null.
    _valueKeysMap.remove( value );
    return value;
  }

  public K getKey( Object value )
  {
    return _valueKeysMap.get( value );
  }

  public void remapKey( V oldValue, V newValue )
  {
    if( !UObject.equals( oldValue, newValue ) )
    {
      // Nothing changes when oldValue is not mapped.
      K key = _valueKeysMap.remove( oldValue );
      if( key != null )
      {
        _keysValueMap.put( key, newValue );
        _valueKeysMap.put( newValue, key );
      }
    }
  }

  public void clear()
  {
    _keysValueMap.clear();
    _valueKeysMap.clear();
  }

  public boolean containsValue( Object value )
  {
    return _valueKeysMap.containsKey( value );
  }

  /**
   * The method determines the optimal initial capacity of map that hosts the n elements and factory method creates the map
   * with that initial capacity.
   */
  public static <K,V> BidirectionalMap11<K,V> createMapForHostingNElements( int n )
  {
//  the "default load factor" of HashMap is equal to 0.75f.
    return new BidirectionalMap11<K,V>( (int)( n / 0.75 ) + 1 );
  }

// +++ Interface Map +++
  public boolean containsKey( Object key )
  {
    return _keysValueMap.containsKey( key );
  }

  public Set<Map.Entry<K,V>> entrySet()
  {
    // The views are read-only, so the reverse map cannot be bypassed through them.
    return Collections.unmodifiableSet( _keysValueMap.entrySet() );
  }

  public V get( Object key )
  {
    return _keysValueMap.get( key );
  }

  public boolean isEmpty()
  {
    return _keysValueMap.isEmpty();
  }

  public Set<K> keySet()
  {
    return Collections.unmodifiableSet( _keysValueMap.keySet() );
  }

  public void putAll( Map<? extends K,? extends V> t )
  {
    if( t.isEmpty() )
    {
      return;
    }
    for( Entry<? extends K,? extends V> e : t.entrySet() )
    {
      put( e.getKey(), e.getValue() );
    }
  }

  public int size()
  {
    return _keysValueMap.size();
  }

  public Collection<V> values()
  {
    return Collections.unmodifiableCollection( _keysValueMap.values() );
  }
  
  public String toString()
  {
    return _keysValueMap.toString();
  }
}
