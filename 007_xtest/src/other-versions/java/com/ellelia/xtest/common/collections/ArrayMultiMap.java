package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.UArrays;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps a unique key to arrays of values. New values are added to the array if not present.
 */
public class ArrayMultiMap <K,V> implements Map <K,V[]>, Serializable
{
  private static final long serialVersionUID = 1L;
  
  private final Map <K,V[]> _container;
  /**
   * Arrays are created with this runtime element type so that the casts to V[] return arrays of
   * the right component type.
   */
  private final Class<?> _valueType;
  
  public ArrayMultiMap( Class<?> valueType )
  {
    _container = new HashMap<K,V[]>();
    _valueType = valueType;
  }

  /**
   * Associates the given value with the given key. If the key is not present a new entry is made. If the key is present, it is added to the array
   * of values associated with that key if not present.
   * 
   * @param key Unique key
   * @param value Value to associate
   * @return returns true if value is added, false if value is already associated with the key
   */
  @SuppressWarnings( "unchecked" )
  public boolean add( K key, V value )
  {
    // Each change builds a new array and stores it again; arrays handed out earlier keep their old
    // contents.
    Object[] array = get( key );
    if( array == null )
    {
      array = (Object[])java.lang.reflect.Array.newInstance( _valueType, 1 );
      array[0] = value;
      put( key, (V[])array );
      return true;
    }
    else
    {
      // Duplicates are checked against the existing array, so each value appears at most once per
      // key.
      if( !UArrays.contains( array, value ) )
      {
        array = UArrays.add( array, value, _valueType );
        put( key, (V[])array );
        return true;
      }
    }

    return false;
  }
  
  /**
   * Associates the given values with the given key. If the key is not present a new entry is made. If the key is present, values are added to the
   * array of values contained in that key if the value is not present. Duplicates are eliminated.
   * 
   * @param key Unique key
   * @param collection Values to associate with key
   * @return returns true if values are added, false if values are already associated with the key
   */
  @SuppressWarnings( "unchecked" )
  public boolean addAll( K key, Collection<V> collection )
  {
    boolean bAdded = false;
    // The LinkedHashSet removes duplicates inside the collection while keeping its order for the
    // new array entries.
    Collection<V> newElements = new LinkedHashSet<V>( collection );
    Object[] array = get( key );
    if( array == null )
    {
      int iArraySize = newElements.size();
      array = (Object[])java.lang.reflect.Array.newInstance( _valueType, iArraySize );
      Iterator<V> iterator = newElements.iterator();
      for( int i = 0; i < iArraySize; ++i )
        array[ i ] = iterator.next();
      put( key, (V[])array );
      bAdded = true;
    }
    else
    {
      // Values already held are struck from the new set, so only new ones are appended after the
      // old array entries in their original order.
      for( V element : (V[])array )
        newElements.remove( element );
      if( !newElements.isEmpty() )
      {
        // For example, an old array of 3 with 2 new values becomes a new array of 5.
        Object[] newArray = (Object[])java.lang.reflect.Array.newInstance( _valueType, array.length + newElements.size() );
        System.arraycopy( array, 0, newArray, 0, array.length );
        int pos = array.length;
        for( V v : newElements )
        {
          newArray[ pos ] = v;
          ++pos;
        }
        put( key, (V[])newArray );
        bAdded = true;
      }
    }

    return bAdded;
  }
  
  public void clear()
  {
    _container.clear();
  }

  public boolean containsKey( Object key )
  {
    return _container.containsKey( key );
  }

  public boolean containsValue( Object value )
  {
    // Values are arrays, so a lookup by single value is not supported.
    throw new UnsupportedOperationException();
  }

  public Set<java.util.Map.Entry<K, V[]>> entrySet()
  {
    return _container.entrySet();
  }

  @Override
  public boolean equals( Object other )
  {
    // A null argument throws NullPointerException here instead of returning false.
    if( getClass() != other.getClass() || !_container.equals( ((ArrayMultiMap<?,?>)other)._container ) )
      return false;
    return true;
  }

  public V[] get( Object key )
  {
    return _container.get( key );
  }

  @Override
  public int hashCode()
  {
    return _container.hashCode();
  }

  public boolean isEmpty()
  {
    return _container.isEmpty();
  }

  public Set<K> keySet()
  {
    return _container.keySet();
  }

  public V[] put( K key, V[] value )
  {
    return _container.put( key, value );
  }

  public void putAll( Map<? extends K, ? extends V[]> t )
  {
    for( Entry<? extends K, ? extends V[]> entry : t.entrySet() )
    {
      // Arrays are stored as given without removing duplicates, unlike add and addAll.
      put( entry.getKey(), (V[])entry.getValue() );
    }
  }

  public V[] remove( Object key )
  {
    return _container.remove( key );
  }

  public int size()
  {
    return _container.size();
  }
  
  @Override
  public String toString()
  {
    return _container.toString();
  }

  public Collection<V[]> values()
  {
    return _container.values();
  }
}
