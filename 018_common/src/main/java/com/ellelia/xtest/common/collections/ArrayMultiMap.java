/*
 * Maps each key to an array of distinct values, backed by a HashMap. add and addAll grow a key's
 * array only with values it does not already hold, and store the new array with put. Arrays are
 * created reflectively with the component type given to the constructor, so each stored array
 * really is a V[]. All other Map methods delegate to the inner map, except containsValue, which
 * throws.
 */
package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.UArrays;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hash map where values are arrays of elements (V[]).
 */
public class ArrayMultiMap<K,V> implements Map<K,V[]>, Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<K,V[]> _container = new HashMap<K,V[]>();
  /**
   * Component type for every array made by add and addAll. Storing a value that is not an instance
   * of it throws ArrayStoreException.
   */
  private final Class<?>   _valueType;

  public ArrayMultiMap( Class<?> valueType ) {
    _valueType = valueType;
  }

  /**
   * Returns true when the value was stored. Returns false, leaving the array unchanged, when
   * UArrays.contains finds it already there.
   */
  public boolean add( K key, V value ) {
    V[] array = get( key );
    if( array == null ) {
      array = (V[])Array.newInstance( _valueType, 1 );
      array[0] = value;
      put( key, array );
      return true;
    }
    else if( !UArrays.contains( array, value ) ) {
      // The array returned by UArrays.add is put back under the key, so the map holds the grown
      // array.
      array = UArrays.add( array, value, _valueType );
      put( key, array );
      return true;
    }
    return false;
  }

  public boolean addAll( K key, Collection<V> newValuesCollection ) {
    // Copying into a LinkedHashSet drops duplicates in the input and keeps their first-seen order.
    Set<V> newValues = new LinkedHashSet<V>( newValuesCollection );
    V[] array = get( key );
    if( array == null ) {
      // For an absent key, an empty collection still stores a zero-length array and returns true.
      int iArraySize = newValues.size();
      array = (V[])Array.newInstance( _valueType, iArraySize );
      Iterator<V> it = newValues.iterator();
      for( int i = 0; i < iArraySize; i++ ) array[i] = it.next();
      put( key, array );
      return true;
    }
    else {
      // Example: the key holds [a,b] and the input is [b,c,c]. The set {b,c} becomes {c}, and the
      // result is [a,b,c].
      for( V v : array ) newValues.remove( v );
      if( newValues.isEmpty() ) {
        return false;
      }
      else {
        V[] newArray = (V[])Array.newInstance( _valueType, array.length + newValues.size() );
        System.arraycopy( array, 0, newArray, 0, array.length );
        int pos = array.length;
        for( V v : newValues ) {
          newArray[pos] = v;
          pos++;
        }
        put( key, newArray );
        return true;
      }
    }
  }

  public void clear() {
    _container.clear();
  }

  public boolean containsKey( Object key ) {
    return _container.containsKey( key );
  }

  public boolean containsValue( Object value ) {
    // Would need a search of every array, so it is not supported.
    throw new UnsupportedOperationException();
  }

  public Set<Map.Entry<K,V[]>> entrySet() {
    return _container.entrySet();
  }

  /**
   * Arrays do not override equals, so the inner maps compare their arrays by identity. Two maps
   * holding equal contents in distinct arrays are unequal.
   */
  public boolean equals( Object other ) {
    if( other != null && getClass() == other.getClass() ) {
      ArrayMultiMap<?,?> that = (ArrayMultiMap<?,?>)other;
      if( _container.equals( that._container ) ) {
        return true;
      }
    }
    return false;
  }

  public V[] get( Object key ) {
    return _container.get( key );
  }

  public int hashCode() {
    return _container.hashCode();
  }

  public boolean isEmpty() {
    return _container.isEmpty();
  }

  public Set<K> keySet() {
    return _container.keySet();
  }

  public V[] put( K key, V[] value ) { 
    return _container.put( key, value );
  }

  public void putAll( Map<? extends K,? extends V[]> t ) {
    for( Map.Entry<? extends K,? extends V[]> entry : t.entrySet() ) {
      put( entry.getKey(), entry.getValue() );
    }
  }

  public V[] remove( Object key ) {
    return _container.remove( key );
  }

  public int size() {
    return _container.size();
  }

  public String toString() {
    return _container.toString();
  }

  public Collection<V[]> values() {
    return _container.values();
  }

}
